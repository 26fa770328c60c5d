/*
 * Works out a budget's start and end dates once, in the constructor, and exposes them through two
 * getters; nothing changes them afterwards.
 */
package psdi.app.po;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The time span a budget covers, start inclusive and end exclusive: the budget's calculation
 * dates when both are given, else its financial period, else its calendar year.
 */
public class Period
{
    /**
     * Both dates stay null when no source applies: no pair of calculation dates, no matching
     * financial period row, and no year.
     */
    private Date startDate;
    private Date endDate;

    public Period(String year, String financialPeriod, String orgId, Date calcStart, Date calcEnd) throws MXException
    {
        // Calculation dates are used only as a pair; with just one given, the financial period or
        // the year decides.
        if (calcStart != null && calcEnd != null)
        {
            startDate = calcStart;
            endDate = calcEnd;
        }
        else if (financialPeriod != null && financialPeriod.length() > 0)
        {
            try
            {
                List<Object[]> rows = DBManager.query("select periodstart, periodend from financialperiods where financialperiod = ? and orgid = ?", financialPeriod, orgId);
                // An unknown period leaves both dates null, and the year is not tried because its
                // branch was not taken.
                if (!rows.isEmpty())
                {
                    startDate = (Date) rows.get(0)[0];
                    endDate = (Date) rows.get(0)[1];
                }
            }
            catch (SQLException e)
            {
                throw new MXSystemException("system", "sql", e);
            }
        }
        else if (year != null && year.length() > 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            // Clearing the calendar first drops the time of day, so for year N the span runs from
            // 1 January of N to 1 January of N+1. A non-numeric year throws NumberFormatException.
            cal.set(Integer.parseInt(year.trim()), Calendar.JANUARY, 1);
            startDate = cal.getTime();
            cal.add(Calendar.YEAR, 1);
            endDate = cal.getTime();
        }
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }
}
