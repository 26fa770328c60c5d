package psdi.common.emailstner;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * What the e-mail listener does with a mail once it is read: records its progress on its
 * INBOUNDCOMM row, carries out its action (a free-form mail opens a service request or adds to
 * the one its subject names; a formatted one creates or updates the record it describes, or
 * answers its query) and tells the sender or the administrator by mail what went wrong.
 */
public class LSNRUtil
{
    /**
     * Null until setLogger is called. Every log call checks for null and stays silent until then.
     */
    private static MXLogger logger = null;

    /**
     * The listener's own writes skip access checks, validation and field actions.
     */
    private static final long QUIET = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;

    public static void setLogger(MXLogger mxLogger)
    {
        logger = mxLogger;
    }

    public static MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException
    {
        return MXServer.getMXServer().getMboSet(name, userInfo);
    }

    /**
     * Sets the attributes of the inbound communication (a status given by its internal value)
     * and saves it; answers the record.
     */
    public static MboRemote updateInboundComm(String[] attributes, String[] values, MboRemote inboundComm)
        throws MXException, RemoteException
    {
        Date now = MXServer.getMXServer().getDate();
        // attributes and values are parallel arrays, so values needs at least as many entries as
        // attributes.
        for (int i = 0; i < attributes.length; i++)
        {
            String value = values[i];
            if (attributes[i].equalsIgnoreCase("status"))
            {
                // The status comes in as an internal value and is stored as the default external
                // value of domain EMAILSTATUS. STATUSDATE moves only when the status is among the
                // attributes.
                value = ((Mbo) inboundComm).getTranslator().toExternalDefaultValue("EMAILSTATUS", value, inboundComm);
                inboundComm.setValue("statusdate", now, QUIET);
            }
            // ERROR keeps at most 4000 characters. Other attributes are set as given.
            if (attributes[i].equalsIgnoreCase("error") && value != null && value.length() > 4000)
                value = value.substring(0, 4000);
            inboundComm.setValue(attributes[i], value, QUIET);
        }
        inboundComm.setValue("changedate", now, QUIET);
        // Saving the set also saves any other pending change in it.
        inboundComm.getThisMboSet().save();
        return inboundComm;
    }

    /**
     * The stored inbound communication, read again.
     */
    public static MboRemote getInboundCommRecord(MboRemote inboundComm) throws MXException, RemoteException
    {
        MboSetRemote set = getMboSet("INBOUNDCOMM", inboundComm.getUserInfo());
        MboRemote stored = set.getMboForUniqueId(inboundComm.getUniqueIDValue());
        // Falls back to the record passed in when no stored row has its unique id.
        return stored == null ? inboundComm : stored;
    }

    /**
     * Records the failure on the inbound communication (status ERROR) and tells the
     * administrator.
     */
    public static void handleErrorException(Exception e, String adminEmail, MboRemote inboundComm)
    {
        // Never throws: a failure while recording or mailing is only logged.
        if (logger != null)
            logger.error("The e-mail listener could not process a mail", e);
        try
        {
            // With no record, nothing is recorded but the administrator is still mailed. A null
            // message is stored as "null".
            if (inboundComm != null)
                updateInboundComm(new String[] { "status", "error" }, new String[] { "ERROR", String.valueOf(e.getMessage()) }, inboundComm);
            sendEmail(inboundComm, adminEmail, "LSNRERR", e);
        }
        catch (Exception again)
        {
            if (logger != null)
                logger.error("The failure could not be recorded", again);
        }
    }

    // ---- processing

    /**
     * Carries out the action of the mail and marks it SUCCESS.
     */
    public static void processMessage(MboRemote inboundComm) throws MXException, RemoteException
    {
        InboundCommRemote comm = (InboundCommRemote) inboundComm;
        UserInfo userInfo = inboundComm.getUserInfo();
        String objectName;
        String key;
        // Format mode 0 is a free-form mail, which always works on a service request. Any other
        // mode acts on the object the mail names.
        if (comm.getFormatMode() == 0)
        {
            objectName = "SR";
            // Only the free-form action UPDATE adds to an existing request. Anything else,
            // including null, opens a new one.
            if ("UPDATE".equalsIgnoreCase(comm.getFreeFormAction()))
                key = addToServiceRequest(inboundComm, userInfo);
            else
                key = newServiceRequest(inboundComm, userInfo);
        }
        else
        {
            objectName = inboundComm.getString("objectname");
            key = processFormatted(inboundComm, userInfo);
        }
        // SUCCESS is set only after the action succeeds, so an exception above leaves the status
        // unchanged. A QUERY leaves OBJECTKEY null.
        updateInboundComm(new String[] { "status", "objectname", "objectkey" }, new String[] { "SUCCESS", objectName, key }, inboundComm);
    }

    /**
     * A new service request of the mail: its subject as description, its body as details,
     * reported by the sender, with the mail's attachments.
     */
    private static String newServiceRequest(MboRemote inboundComm, UserInfo userInfo) throws MXException, RemoteException
    {
        MboSetRemote srSet = getMboSet("SR", userInfo);
        MboRemote sr = srSet.add();
        sr.setValue("description", inboundComm.getString("subject"));
        sr.setValue("description_longdescription", inboundComm.getString("msgbody"));
        if (!inboundComm.isNull("personid"))
            sr.setValue("reportedby", inboundComm.getString("personid"));
        // This is checked after REPORTEDBY is set, so the sender's address is used only when
        // setting the person left REPORTEDEMAIL empty.
        if (sr.isNull("reportedemail"))
            sr.setValue("reportedemail", inboundComm.getString("sendfrom"), QUIET);
        srSet.save();
        // Attachments are copied after the save, so the new links point at a stored request.
        copyAttachments(inboundComm, "SR", sr.getUniqueIDValue());
        return sr.getString("ticketid");
    }

    /**
     * The mail's subject and body as a work log entry of the service request it names.
     */
    private static String addToServiceRequest(MboRemote inboundComm, UserInfo userInfo) throws MXException, RemoteException
    {
        // Only the first row of LSNRSR is used.
        MboRemote sr = inboundComm.getMboSet("LSNRSR").getMbo(0);
        MboSetRemote log = sr.getMboSet("WORKLOG");
        MboRemote entry = log.add();
        entry.setValue("recordkey", sr.getString("ticketid"), QUIET);
        entry.setValue("class", sr.getString("class"), QUIET);
        entry.setValue("siteid", sr.getString("siteid"), QUIET);
        entry.setValue("description", inboundComm.getString("subject"), QUIET);
        entry.setValue("description_longdescription", inboundComm.getString("msgbody"), QUIET);
        entry.setValue("logtype", "CLIENTNOTE", QUIET);
        entry.setValue("createby", userInfo.getUserName(), QUIET);
        entry.setValue("createdate", MXServer.getMXServer().getDate(), QUIET);
        log.save();
        copyAttachments(inboundComm, "SR", sr.getUniqueIDValue());
        return sr.getString("ticketid");
    }

    /**
     * A formatted mail: CREATE adds a record of its object with its values, UPDATE sets its
     * values on the record its key selects, QUERY answers the sender with the columns asked for.
     */
    private static String processFormatted(MboRemote inboundComm, UserInfo userInfo) throws MXException, RemoteException
    {
        InboundCommRemote comm = (InboundCommRemote) inboundComm;
        String action = inboundComm.getString("action").toUpperCase();
        MboSetRemote set = getMboSet(inboundComm.getString("objectname"), userInfo);
        // A mail with no attribute values still creates or updates a record, with no values set.
        Hashtable attrs = comm.getAttrHash() == null ? new Hashtable() : comm.getAttrHash();
        if (action.equals("QUERY"))
        {
            set.setWhere(comm.getQueryWhereClause());
            set.reset();
            StringBuilder answer = new StringBuilder();
            // Column names are comma-separated, trimmed, and blanks are skipped. Each found row
            // gives one line, such as "ASSETNUM=1001  STATUS=OPERATING  ".
            String[] columns = comm.getResultColumn() == null ? new String[0] : comm.getResultColumn().split(",");
            MboRemote found;
            for (int i = 0; (found = set.getMbo(i)) != null; i++)
            {
                for (String c : columns)
                    if (c.trim().length() > 0)
                        answer.append(c.trim()).append('=').append(found.getString(c.trim())).append("  ");
                answer.append('\n');
            }
            // The answer goes back even when nothing matches, as an empty text.
            send(inboundComm.getString("sendfrom"), "RE: " + inboundComm.getString("subject"), answer.toString());
            return null;
        }
        MboRemote record;
        if (action.equals("UPDATE"))
        {
            set.setWhere(comm.getQueryWhereClause());
            set.reset();
            // Only the first matching record is updated.
            record = set.getMbo(0);
            if (record == null)
                throw new MXApplicationException("emaillstner", "norecord");
        }
        else
            record = set.add();
        for (Enumeration e = attrs.keys(); e.hasMoreElements();)
        {
            String attribute = (String) e.nextElement();
            // Keys starting with LSNR, and keys that are not attributes of the object (looked up
            // in upper case), are ignored.
            if (attribute.startsWith("LSNR") || record.getThisMboSet().getMboSetInfo().getMboValueInfo(attribute.toUpperCase()) == null)
                continue;
            // Unlike the listener's own writes, these values go through the user's access checks,
            // validation and actions.
            record.setValue(attribute, (String) attrs.get(attribute));
        }
        set.save();
        copyAttachments(inboundComm, record.getName(), record.getUniqueIDValue());
        // OBJECTKEY holds the record's number, as for a free-form mail (a ticket's TICKETID): the
        // attribute its autokey fills, else its unique id
        for (Iterator<MboValueInfo> i = set.getMboSetInfo().getAttributes(); i.hasNext();)
        {
            MboValueInfo mvi = i.next();
            // The first autokeyed attribute in the object's attribute order wins.
            if (mvi.getAutoKeyName() != null)
                return record.getString(mvi.getName());
        }
        return String.valueOf(record.getUniqueIDValue());
    }

    /**
     * The attachments of the mail become attachments of the record too.
     */
    private static void copyAttachments(MboRemote inboundComm, String ownerTable, long ownerId) throws MXException
    {
        try
        {
            // Copies the link rows, not the documents. Each new DOCLINKS row gets a new id from
            // DOCLINKSSEQ, points at the same DOCINFOID, and keeps the original creator and date.
            DBManager.server().update("insert into doclinks (doclinksid, document, ownertable, ownerid, doctype, docinfoid,"
                + " getlatestversion, printthrulink, copylinktowo, createby, createdate) select doclinksseq.nextval, document, ?, ?,"
                + " doctype, docinfoid, getlatestversion, printthrulink, copylinktowo, createby, createdate from doclinks"
                + " where ownertable = 'INBOUNDCOMM' and ownerid = ?", ownerTable, Long.valueOf(ownerId),
                Long.valueOf(inboundComm.getUniqueIDValue()));
        }
        catch (Exception e)
        {
            // Any failure here becomes a system sql error, with the cause kept.
            throw new psdi.util.MXSystemException("system", "sql", e);
        }
    }

    // ---- notifications

    /**
     * Tells the recipient (else the listener's administrator) what happened to a mail or to the
     * listener (template LSNR...).
     */
    public static void sendEmail(MboRemote mbo, String recipient, String template, Exception e)
    {
        sendEmail(mbo, recipient, template, null, null, null, e);
    }

    public static void sendEmail(MboRemote mbo, String recipient, String template, String from, String subject,
        Date receiveDate, Exception e)
    {
        StringBuilder text = new StringBuilder();
        // Only the parts that are not null are listed, one per line, after the mail summary.
        if (from != null)
            text.append("From: ").append(from).append('\n');
        if (subject != null)
            text.append("Subject: ").append(subject).append('\n');
        if (receiveDate != null)
            text.append("Received: ").append(receiveDate).append('\n');
        if (e != null)
            text.append("Error: ").append(e.getMessage()).append('\n');
        notify(null, mbo, recipient, template, text.toString());
    }

    public static void sendEmail(String message, MboRemote mbo, String recipient, String template)
    {
        // The message comes first, before the mail summary, with no detail lines.
        notify(message, mbo, recipient, template, "");
    }

    /**
     * Never throws; a failed mail is only logged. The recipient is the one given; else, for an
     * INBOUNDCOMM record, its listener's ADMINEMAIL through LSNRCFG; else the record's own
     * ADMINEMAIL. With no address, the text is logged instead of mailed.
     */
    private static void notify(String message, MboRemote mbo, String recipient, String template, String details)
    {
        try
        {
            StringBuilder text = new StringBuilder();
            if (message != null)
                text.append(message).append('\n');
            String to = recipient;
            if (mbo != null)
            {
                if (mbo.isBasedOn("INBOUNDCOMM"))
                {
                    text.append("Mail: ").append(mbo.getString("subject")).append(" from ").append(mbo.getString("sendfrom")).append('\n');
                    if (!mbo.isNull("error"))
                        text.append(mbo.getString("error")).append('\n');
                    if (to == null)
                        to = mbo.getString("lsnrcfg.adminemail");
                }
                else if (to == null)
                    to = mbo.getString("adminemail");
            }
            text.append(details);
            if (to == null || to.trim().length() == 0)
            {
                if (logger != null)
                    logger.error("E-mail listener " + template + ": " + text);
                return;
            }
            send(to, "E-mail listener: " + template, text.toString());
        }
        catch (Exception e)
        {
            if (logger != null)
                logger.error("E-mail listener " + template + " could not be sent", e);
        }
    }

    private static void send(String to, String subject, String text) throws MXException
    {
        // The sender is the mxe.adminEmail property, passed on as null when that property is not
        // set.
        MXServer.sendEMail(to, MXServer.getMXServer().getProperty("mxe.adminEmail", (String) null), subject, text);
    }
}
