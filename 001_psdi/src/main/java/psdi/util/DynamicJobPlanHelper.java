package psdi.util;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.server.DBManager;

/**
 * Helpers of the job plans whose content depends on the asset (linear measures).
 */
public class DynamicJobPlanHelper
{
    /**
     * A measure converted from one unit to another by the CONVERSION table (FROMMEASUREUNIT,
     * TOMEASUREUNIT, CONVERSION factor, used either way).
     */
    public static double convertValue(MboRemote mbo, double value, String fromUnit, String toUnit)
        throws MXException, RemoteException
    {
        // A null unit, an empty fromUnit or equal units (in any case) return the value unchanged,
        // without a query.
        if (fromUnit == null || toUnit == null || fromUnit.length() == 0 || fromUnit.equalsIgnoreCase(toUnit))
            return value;
        try
        {
            // A direct row multiplies: 2 with a factor of 1000 gives 2000.
            List<Object[]> r = DBManager.query("select conversion from conversion where frommeasureunit = ?"
                + " and tomeasureunit = ?", fromUnit, toUnit);
            if (!r.isEmpty())
                return MXMath.multiply(value, ((Number) r.get(0)[0]).doubleValue());
            // Otherwise a row in the opposite direction is used inverted: 2000 divided by 1000
            // gives 2.
            r = DBManager.query("select conversion from conversion where frommeasureunit = ? and tomeasureunit = ?",
                toUnit, fromUnit);
            if (!r.isEmpty())
                return MXMath.divide(value, ((Number) r.get(0)[0]).doubleValue());
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        // Reached only when neither direction has a row; the message names both units.
        throw new MXApplicationException("linear", "noconversion", new Object[] { fromUnit, toUnit });
    }
}
