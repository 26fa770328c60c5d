/*
 * Stores an event response: one record linking an event name to a source record, a reference
 * record and an optional target record, each by table name and unique ID, together with the IDs of
 * the actions for the validate, pre-save, event and post-commit stages. add gives each new record
 * a unique ERID, setup fills all of these fields without access checks, and getDescription renders
 * them through a message.
 */
package psdi.app.eventresponse;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class EventResponse extends Mbo
        implements EventResponseRemote
{

    public EventResponse(MboSet ms)
        throws RemoteException
    {
        super(ms);
    }

    public void add()
        throws MXException, RemoteException
    {
        getMboValue("ERID").generateUniqueID();
    }

    public void setup(MboRemote sourceMbo, MboRemote refMbo, MboRemote targetMbo, String iEventName, String iValidateActionID, String iPreSaveActionID, String iEventActionID, String iPostCommitActionID)
        throws RemoteException, MXException
    {
        // The source table comes from the record Mbo name, while the reference and target tables
        // come from getName; the warning below compares this value with refTable.
        String sourceTable = ((Mbo)sourceMbo).getRecordMboName();
        setValue("SOURCETABLE", sourceTable, NOACCESSCHECK);
        long sourceID = sourceMbo.getUniqueIDValue();
        setValue("SOURCEID", sourceID, NOACCESSCHECK);
        String refTable = refMbo.getName();
        setValue("REFTABLE", refTable, NOACCESSCHECK);
        long refID = refMbo.getUniqueIDValue();
        setValue("REFID", refID, NOACCESSCHECK);
        // The target is optional; with a null target, TARGETTABLE and TARGETID are left as they
        // were.
        if(targetMbo != null)
        {
            setValue("TARGETTABLE", targetMbo.getName(), NOACCESSCHECK);
            setValue("TARGETID", targetMbo.getUniqueIDValue(), NOACCESSCHECK);
        }
        setValue("EVENTNAME", iEventName, NOACCESSCHECK);
        setValue("VALIDATEACTIONID", iValidateActionID, NOACCESSCHECK);
        setValue("PRESAVEACTIONID", iPreSaveActionID, NOACCESSCHECK);
        setValue("EVENTACTIONID", iEventActionID, NOACCESSCHECK);
        setValue("POSTCOMMITID", iPostCommitActionID, NOACCESSCHECK);
        MXLogger log = MXLoggerFactory.getLogger("maximo.application.EVENTRESPONSE");
        // The source and reference are the same record when both ID and table match. This is only
        // logged as a warning built from an exception object, so setup still completes, and
        // nothing is logged when warn logging is off.
        if(sourceID == refID && log.isWarnEnabled() && sourceTable.equals(refTable))
        {
            Object params[] = {
                sourceMbo.getName(), Long.toString(sourceMbo.getUniqueIDValue())
            };
            log.warn(new MXApplicationException("eventresponse", "TargetIsSource", params));
        }
    }

    public String getDescription()
        throws RemoteException, MXException
    {
        // The order of these values must match the placeholders of the ERToString message; unset
        // target fields are passed as whatever getString returns for them.
        Object params[] = {
            getString("EVENTNAME"), getString("SOURCETABLE"), getString("SOURCEID"), getString("REFTABLE"), getString("REFID"), getString("TARGETTABLE"), getString("TARGETID")
        };
        MXApplicationException me = new MXApplicationException("eventresponse", "ERToString", params);
        return me.getDisplayMessage();
    }
}
