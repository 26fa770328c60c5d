/*
 * Builds a JNDI LDAP context from the settings and returns it open. LdapSyncTask closes it after
 * synchronizing.
 */
package psdi.security.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Connects to the directory of the settings (ldap:// or ldaps:// Host:Port, bound as Principal
 * with Credential).
 */
public class DefaultLdapSyncAdapter
{
    public DirContext connect(LoadSyncSettings settings) throws NamingException
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (settings.isSSLEnabled() ? "ldaps://" : "ldap://") + settings.get("Host") + ":" + settings.get("Port"));
        // With an empty Principal, no authentication properties are set and the context binds
        // without credentials.
        if (settings.get("Principal").length() > 0)
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, settings.get("Principal"));
            env.put(Context.SECURITY_CREDENTIALS, settings.get("Credential"));
        }
        return new InitialDirContext(env);
    }
}
