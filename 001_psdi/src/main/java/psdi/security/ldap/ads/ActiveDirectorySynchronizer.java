package psdi.security.ldap.ads;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

import psdi.security.ldap.AbstractLdapSynchronizer;

/**
 * The synchronizer of an Active Directory (or any directory whose group members are the DNs of
 * the members' entries).
 */
public class ActiveDirectorySynchronizer extends AbstractLdapSynchronizer
{
    protected String getMemberId(DirContext ctx, String memberDn, String idAttribute) throws NamingException
    {
        // Only idAttribute is read from the member's entry, and only its first value is used.
        // Without it, null is returned and writeMembers skips the member.
        Attribute id = ctx.getAttributes(memberDn, new String[] { idAttribute }).get(idAttribute);
        return id == null || id.size() == 0 ? null : String.valueOf(id.get());
    }
}
