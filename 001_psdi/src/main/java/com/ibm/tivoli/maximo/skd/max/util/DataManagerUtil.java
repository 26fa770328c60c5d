package com.ibm.tivoli.maximo.skd.max.util;

import com.ibm.json.java.JSONObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import psdi.util.MXFormat;
import psdi.util.MXException;

/**
 * Moves values between the scheduler's JSON rows and JDBC, by the MaxType of the attribute.
 */
public class DataManagerUtil {

    /**
     * Puts the column's value as the property: text types as text, dates as milliseconds (none
     * when null), whole numbers as Long and decimals as Double (none when null), YORN as Boolean.
     */
    public static void populatePropertyValue(JSONObject row, String propertyName, int maxType, ResultSet resultSet, String columnName) throws SQLException {
        // The codes read as timestamps, Long, Double and Boolean here must match the ones bound
        // the same way in setParameterValue.
        switch (maxType) {
            case 3:
            case 4:
            case 5:
                Timestamp t = resultSet.getTimestamp(columnName);
                if (t != null) {
                    row.put(propertyName, Long.valueOf(t.getTime()));
                }
                break;
            case 6:
            case 7:
            case 19:
                long l = resultSet.getLong(columnName);
                // getLong returns 0 for SQL NULL; without wasNull a null column would show as 0
                // instead of being absent.
                if (!resultSet.wasNull()) {
                    row.put(propertyName, Long.valueOf(l));
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                double d = resultSet.getDouble(columnName);
                // Same as above: without wasNull a null decimal would read as 0.0.
                if (!resultSet.wasNull()) {
                    row.put(propertyName, Double.valueOf(d));
                }
                break;
            case 12:
                // getInt returns 0 for NULL, so a null flag reads false and is never absent; any
                // nonzero value is true.
                row.put(propertyName, Boolean.valueOf(resultSet.getInt(columnName) != 0));
                break;
            default:
                // Every other code, including unknown ones, is read as text, and a null column is
                // put as null.
                row.put(propertyName, resultSet.getString(columnName));
                break;
        }
    }

    /**
     * Binds the value a user typed to the statement's parameter as the attribute's type: a date
     * or number is read in the server's format, anything else is bound as text.
     */
    public static void setParameterValue(int index, int maxType, String value, PreparedStatement stmt) throws SQLException, MXException {
        switch (maxType) {
            case 3:
            case 4:
            case 5:
                // Bound as a Timestamp of its milliseconds, the same form populatePropertyValue
                // reads back.
                stmt.setTimestamp(index, new Timestamp(MXFormat.stringToDateTime(value).getTime()));
                break;
            case 6:
            case 7:
            case 19:
                stmt.setLong(index, MXFormat.stringToLong(value));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                stmt.setDouble(index, MXFormat.stringToDouble(value));
                break;
            case 12:
                // Stored as 1 or 0, which the read side turns back into a Boolean by testing for
                // nonzero.
                stmt.setInt(index, MXFormat.stringToBoolean(value) ? 1 : 0);
                break;
            default:
                stmt.setString(index, value);
                break;
        }
    }
}
