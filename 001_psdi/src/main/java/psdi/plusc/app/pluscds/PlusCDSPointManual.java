package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Whether the range-of-normal limits of a point are entered by hand: only on analog plans whose
 * instrument has a MANUAL range-of-normal tolerance type.
 */
public class PlusCDSPointManual
{
    /**
     * Locks a point's ron1 field unless its instrument takes the limits by hand.
     */
    public void setFieldFlag(MboRemote point, MboValue value, MboRemote instr) throws MXException, RemoteException
    {
        if (point == instr || !value.getName().toLowerCase().startsWith("ron1"))
            return;
        // The values are translated to internal ones so that domain synonyms of ANALOG and MANUAL
        // also match.
        Translate t = MXServer.getMXServer().getMaximoDD().getTranslator();
        String planType = t.toInternalString("PLUSCDSPLANTYPE", instr.getString("plantype"));
        String ron1Type = t.toInternalString("PLUSCTOLTYPE", instr.getString("ron1type"));
        boolean manual = "ANALOG".equalsIgnoreCase(planType) && "MANUAL".equalsIgnoreCase(ron1Type);
        // The flag is cleared as well as set, so a field unlocks again when the instrument becomes
        // manual.
        point.setFieldFlag(value.getName(), MboConstants.READONLY, !manual);
    }
}
