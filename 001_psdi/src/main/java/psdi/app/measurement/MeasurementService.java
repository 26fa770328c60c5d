package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The measurement service ("MEASUREMENT"): conversions between units of measure (CONVERSION).
 */
public class MeasurementService extends AppService implements MeasurementServiceRemote
{
    public MeasurementService() throws RemoteException
    {
        super();
    }

    public MeasurementService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * The factor a measure in one unit is multiplied by to give it in the other: the CONVERSION
     * row of the two units, else the inverse of the reverse row's; 1 for one unit, 0 for none.
     */
    public double getConversionFactor(UserInfo userInfo, String fromUnit, String toUnit) throws MXException, RemoteException
    {
        // The same unit gives 1 without a query. A null fromUnit throws NullPointerException here.
        if (fromUnit.equals(toUnit))
            return 1;
        MboSetRemote conversions = getMboSet("CONVERSION", userInfo);
        // Matches the row in either direction. If both directions exist, whichever the set returns
        // first is used.
        SqlFormat sqf = new SqlFormat(userInfo, "(frommeasureunit = :1 and tomeasureunit = :2) or (frommeasureunit = :2 and tomeasureunit = :1)");
        sqf.setObject(1, "CONVERSION", "FROMMEASUREUNIT", fromUnit);
        sqf.setObject(2, "CONVERSION", "TOMEASUREUNIT", toUnit);
        conversions.setWhere(sqf.format());
        MboRemote row = conversions.getMbo(0);
        double factor = 0;
        // A zero factor is treated like a missing row, which avoids dividing by zero. E.g. a row m
        // to cm of 100 gives m→cm 100 and cm→m 0.01.
        if (row != null && row.getDouble("conversion") != 0)
            factor = row.getString("frommeasureunit").equals(fromUnit) ? row.getDouble("conversion") : 1 / row.getDouble("conversion");
        // Frees the set before returning.
        conversions.cleanup();
        return factor;
    }
}
