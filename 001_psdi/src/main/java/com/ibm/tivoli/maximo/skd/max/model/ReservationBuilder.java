package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the reservations of a resource by the activities from the rows the resource manager
 * reads (the planned labor's QUANTITY and LABORHRS, the planned tool's HOURS and ITEMQTY).
 */
public class ReservationBuilder {

    /**
     * The load of the current row on the resource: a tool's hours and quantity, a zone's labor
     * hours and the quantity it takes, or a craft's or crew type's labor hours and quantity. A
     * value the row does not hold stays unset.
     */
    public Reservation build(IMXResource resource, Activity activity, ResultSet resultSet) throws SchedulerException {
        try {
            Reservation reservation = new Reservation(resource, activity);
            String objectName = resource.getString("_OBJECTNAME");
            if ("TOOLITEM".equals(objectName)) {
                reservation.put("loadToolHrs", value(resultSet, "HOURS"));
                reservation.put("loadToolQty", value(resultSet, "ITEMQTY"));
            } else if ("PLUSAZONE".equals(objectName)) {
                reservation.put("loadLaborHrs", value(resultSet, "LABORHRS"));
                reservation.put("loadZoneCapacity", value(resultSet, "QUANTITY"));
            } else {
                reservation.put("loadLaborHrs", value(resultSet, "LABORHRS"));
                reservation.put("loadDataValue", value(resultSet, "QUANTITY"));
            }
            return reservation;
        } catch (SQLException e) {
            // The message key is the same one ResourceBuilder uses, so a failed row reads as a
            // failed resource load.
            throw new SchedulerException("failedtoloadresource", e);
        }
    }

    /**
     * ResultSet.getDouble gives 0 for an SQL NULL, so wasNull is what tells an unset value from a
     * real zero. A NULL column is put as null, never as 0.
     */
    private static Double value(ResultSet resultSet, String column) throws SQLException {
        double d = resultSet.getDouble(column);
        return resultSet.wasNull() ? null : Double.valueOf(d);
    }
}
