/*
 * Checks that authorization entries refer to defined security groups. Any authorization group name
 * missing from the group definitions is gathered into one WARN report. Pre-Merlin databases use
 * maxuserauth and maxusergroups for this. Newer databases compare applicationauth against
 * maxgroup. Pre-Merlin databases also get a second warning listing groups that have no maxuserauth
 * entries.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CheckGroupPrivs extends CheckTenantData
{
    public CheckGroupPrivs(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
    {
        super(mdi, ic, vl);
    }

    @Override
    public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
    {
        List<String> authBadGrps;
        if ( di.isPreMerlin() )
        {
            // Pre-Merlin: distinct authorization names with no matching group, sorted by name.
            String sql = "Select Distinct name From maxuserauth Where name not in (Select distinct grpname from maxusergroups) order by 1";
            authBadGrps = SQLUtility.listAllStrings(dc, sql);
        }
        else
        {
            // Newer databases compare the two lists in Java. removeAll drops every auth group
            // whose name equals a defined group exactly, including case. For example, auth [A, B,
            // C] minus groups [A, C] leaves [B].
            List<String> groups = SQLUtility.listAllStrings(dc, "select groupname from maxgroup");
            List<String> authGroups = SQLUtility.listAllStrings(dc, "select distinct groupname from applicationauth");
            authGroups.removeAll(groups);
            authBadGrps = authGroups;
        }
        
        // One warning lists every unmatched group, and nothing is reported when none are found.
        if ( !authBadGrps.isEmpty() )
        {
            ICMessage icm = new ICMessage(Level.WARN, "AuthNotGroup");
            for ( String badAuth : authBadGrps )
            {
                icm.addToList(badAuth);
            }
            reportProblem(new Report(icm, di, null, vl));
        }
        
        // This reverse check, for groups lacking privileges, is made only on pre-Merlin databases.
        if ( di.isPreMerlin() )
        {
            // warn about groups with no maxuserauth entries
            String sql = "Select Distinct grpname From maxusergroups "+
                         "Where grpname Not In (Select distinct name From maxuserauth) Order By 1";
            List<String> noSecGrps = SQLUtility.listAllStrings(dc, sql);
            if ( !noSecGrps.isEmpty() )
            {
                ICMessage icm = new ICMessage(Level.WARN, "GRPWOMAXPRIVS");
                for ( String noSec : noSecGrps )
                {
                    icm.addToList(noSec);
                }
                reportProblem(new Report(icm, di, null, vl));
            }
        }
    }

    /**
     * Runs on every version, because the differences are handled inside checkPerConnection.
     */
    @Override
    public boolean conditionsCheck() throws SQLException
    {
        return true;
    }

    @Override
    public MXException getTitle()
    {
        return new MXApplicationException("configdb", "securegroups");
    }

    @Override
    public boolean prerequisitesCheck() {
        return true;
    }
}
