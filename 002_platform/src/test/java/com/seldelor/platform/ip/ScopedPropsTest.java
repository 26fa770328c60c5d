/*
 * Tests which value ScopedProps picks for an address. A property suffixed with the address wins
 * over one suffixed with the name of a scope holding it, which wins over the plain property. The
 * properties are placed in a static block, so they are present before any test runs.
 */
package com.seldelor.platform.ip;

import static org.junit.Assert.assertEquals;

import com.seldelor.platform.model.discovery.scope.Scope;

import org.junit.Test;

/**
 * A setting for one address, for the scopes of etc/scope.properties, for a host name.
 */
public class ScopedPropsTest {

    static {
        // read when ScopedProps is first used
        System.setProperty("com.seldelor.SshPort", "2200");
        // Suffixes name either one host, as .10.1.0.7, or a scope, as .lab for the scope the test
        // writes.
        System.setProperty("com.seldelor.SshPort.10.1.0.7", "2207");
        System.setProperty("com.seldelor.SshPort.lab", "2222");
        System.setProperty("com.seldelor.discover.agent.path.aix", "/usr/aix/bin");
        System.setProperty("com.seldelor.discover.agent.path.aix.lab", "/lab/aix/bin");
    }

    @Test
    public void addressBeforeScopeBeforePlainSetting() throws Exception {
        ScopeMap.writeScopes(new Scope[] {ScopeFactory.create("lab", "10.1.0.0/24 (exc 10.1.0.9)")});

        assertEquals(2207, ScopedProps.getSshPort("10.1.0.7"));
        assertEquals(2222, ScopedProps.getSshPort("10.1.0.8"));
        assertEquals(2200, ScopedProps.getSshPort("10.1.0.9"));
        assertEquals(2200, ScopedProps.getSshPort("10.2.0.1"));
        assertEquals(2200, ScopedProps.getSshPort(null));

        assertEquals("/lab/aix/bin", ScopedProps.getOsPath("aix", "10.1.0.8"));
        assertEquals("/usr/aix/bin", ScopedProps.getOsPath("aix", "10.2.0.1"));
        // With no linux property at any level the result is null, not a default.
        assertEquals(null, ScopedProps.getOsPath("linux", "10.2.0.1"));
    }
}
