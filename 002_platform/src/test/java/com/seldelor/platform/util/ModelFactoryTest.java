/*
 * Tests model objects made by ModelFactory. An unset attribute throws on get and reports false
 * from has, while one set even to null counts as set. Some classes start with defaults.
 * newInstance on an existing object copies it, either whole or to a given depth. The scope helper
 * builds a new Scope with a guid, a name and one IpAddressScope element on each call.
 */
package com.seldelor.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.Guid;
import com.seldelor.platform.model.discovery.scope.IpAddressScope;
import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.discovery.scope.ScopeElement;
import com.seldelor.platform.model.topology.core.Relationship;
import com.seldelor.platform.model.topology.net.BindAddress;
import com.seldelor.platform.model.topology.net.CustomBindAddress;

import org.junit.Test;

/**
 * Model objects as proxies, and their deep clones.
 */
public class ModelFactoryTest {

    private static Scope scope() throws Exception {
        IpAddressScope element = (IpAddressScope) ModelFactory.newInstance(IpAddressScope.class);
        element.setIp("10.0.0.1");
        Scope scope = (Scope) ModelFactory.newInstance(Scope.class);
        scope.setGuid(new Guid("00000000000000000000000000000abc"));
        scope.setName("lab");
        scope.setElements(new ScopeElement[] {element});
        return scope;
    }

    @Test
    public void proxiesKeepWhatIsSet() throws Exception {
        Scope scope = (Scope) ModelFactory.newInstance(Scope.class);
        assertFalse(scope.hasName());
        try {
            scope.getName();
            fail();
        } catch (AttributeNotSetException e) {
            // expected
        }
        // Setting null marks the attribute as set, so has turns true and get returns null instead
        // of throwing.
        scope.setName(null);
        assertTrue(scope.hasName());
        assertNull(scope.getName());

        // Before anything is set, CustomBindAddress already has portNumber 0 and Relationship has
        // type equal to its own class name.
        assertEquals(Integer.valueOf(0), ((BindAddress) ModelFactory.newInstance(CustomBindAddress.class)).getAllAttributes().get("portNumber"));
        assertEquals(Relationship.class.getName(), ((Relationship) ModelFactory.newInstance(Relationship.class)).getAllAttributes().get("type"));
    }

    @Test
    public void clonesDeeply() throws Exception {
        Scope scope = scope();
        Scope copy = (Scope) ModelFactory.newInstance(scope);
        assertNotSame(scope, copy);
        assertEquals("lab", copy.getName());
        assertEquals(scope.getGuid(), copy.getGuid());
        IpAddressScope element = (IpAddressScope) copy.getElements()[0];
        // The element is a new object too, so changing its ip leaves the original at 10.0.0.1.
        assertNotSame(scope.getElements()[0], element);
        element.setIp("10.0.0.2");
        assertEquals("10.0.0.1", ((IpAddressScope) scope.getElements()[0]).getIp());
    }

    @Test
    public void clonesToADepth() throws Exception {
        // At depth 0 only the guid is copied. The test expects it to equal a Guid written with
        // uppercase ABC, though lowercase abc was set.
        Scope guidOnly = (Scope) ModelFactory.newInstance(scope(), 0);
        assertEquals(new Guid("00000000000000000000000000000ABC"), guidOnly.getGuid());
        assertFalse(guidOnly.hasName());

        // depth 1: the elements are copied with their guid only
        Scope shallow = (Scope) ModelFactory.newInstance(scope(), 1);
        assertEquals("lab", shallow.getName());
        // At depth 1 the scope's own attributes are copied, but its element keeps only its guid,
        // so ip is unset.
        assertFalse(((IpAddressScope) shallow.getElements()[0]).hasIp());
    }
}
