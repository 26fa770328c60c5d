package psdi.common.commtmplt;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.app.persongroup.PersonGroupRemote;
import psdi.common.role.MaxRoleRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A communication template (a COMMTEMPLATE row): the mail sent to its recipients
 * (COMMTMPLTSENDTO: roles, person groups, persons).
 */
public class CommTemplate extends Mbo
{
    /** An attribute of the record in a subject or message: :ticketid, :asset.description. */
    private static final Pattern ATTRIBUTE = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*)");

    public CommTemplate(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Refuses to delete a role that a template sends to.
     */
    public static void checkDeleteRole(MboRemote role) throws MXException, RemoteException
    {
        List<Object[]> r;
        try
        {
            // Any template that sends to the role blocks the delete; the message names the first
            // one found.
            r = DBManager.query("select templateid from commtmpltsendto where type = 'ROLE' and sendtovalue = ?", role.getString("maxrole"));
        }
        catch (SQLException e)
        {
            // A failed query is a system error, not a refusal to delete.
            throw new MXSystemException("system", "sql", e);
        }
        if (!r.isEmpty())
            throw new MXApplicationException("commtmplt", "roleInUse", new Object[] { role.getString("maxrole"), r.get(0)[0] });
    }

    /**
     * Mails the subject and message, each :attribute in them replaced by the record's value, to
     * the addresses of the recipients: a ROLE resolved over the record (MaxRole.resolveToEmail),
     * the available members of a PERSONGROUP, a PERSON; one without an address gets nothing.
     */
    public void sendMessage(MboRemote record) throws MXException, RemoteException
    {
        // An ordered set, so an address reached through several recipients gets one mail, kept in
        // first-seen order.
        LinkedHashSet<String> to = new LinkedHashSet<String>();
        MboSetRemote sendTo = getMboSet("COMMTMPLTSENDTO");
        MboRemote r = null;
        for (int i = 0; (r = sendTo.getMbo(i)) != null; i++)
        {
            // Types are compared in upper case; any other type is ignored.
            String type = r.getString("type").toUpperCase();
            if (!type.equals("ROLE") && !type.equals("PERSONGROUP") && !type.equals("PERSON"))
                continue;
            // The relationship named by the type gives the recipient; a missing recipient is
            // skipped.
            MboRemote recipient = r.getMboSet(type).getMbo(0);
            if (recipient == null)
                continue;
            String[] addresses;
            if (type.equals("ROLE"))
                addresses = ((MaxRoleRemote) recipient).resolveToEmail(record);
            else if (type.equals("PERSONGROUP"))
                addresses = CommonUtil.getEmailsOfPersonGroup((PersonGroupRemote) recipient, record, true);
            else
                addresses = new String[] { CommonUtil.getEmailOfPerson(recipient) };
            // Null and blank addresses are dropped. Trimming comes before the duplicate check, so
            // an address with stray spaces counts once.
            for (int j = 0; addresses != null && j < addresses.length; j++)
                if (addresses[j] != null && addresses[j].trim().length() > 0)
                    to.add(addresses[j].trim());
        }
        // No mail is sent when no recipient has an address.
        if (!to.isEmpty())
            MXServer.sendEMail(to.toArray(new String[0]), null, fill(getString("subject"), record), fill(getString("message"), record));
    }

    /**
     * The text with each :attribute of the record replaced by its value; a name that is not one
     * of its attributes stays as written.
     */
    private static String fill(String text, MboRemote record) throws RemoteException
    {
        // Each :name in the text, e.g. ":asset.description", is replaced by the record's value for
        // that attribute.
        Matcher m = ATTRIBUTE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String value;
            try
            {
                value = record.getString(m.group(1));
            }
            catch (MXException e)
            {
                // An attribute the record cannot resolve leaves the ":name" text in place.
                value = m.group();
            }
            // quoteReplacement keeps $ and \ in values from being read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
