package psdi.script.en;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import psdi.configure.UpgConstants;
import psdi.script.AutoUpgradeTemplate;

/**
 * This script corrects the whereclause on maxrelationship entry PERSON, where the parent = WORKLOG. 
 * 
 * The existing whereclause is changed from personid=:createby 
 * to personid = (select personid from maxuser where userid=:createby)
 */
public class HF7612_131 extends AutoUpgradeTemplate implements UpgConstants
{
    public HF7612_131(Connection con, HashMap<String, String> params, PrintStream ps) throws Exception
    {
        super(con, params, ps);
    }

    @Override
    public void init() throws Exception
    {
        scriptFileName = "HF7612_131";
    }

    @Override
    protected void process() throws Exception
    {
        Statement s = null;
        ResultSet rs = null;
        try
        {
            s = con.createStatement();
            rs = s.executeQuery("select whereclause from maxrelationship " +
                            " where name='PERSON' and  parent='WORKLOG'" );   
            // Only the first matching row is examined. When there is no row, the script only
            // commits.
            if (rs.next())
            {
                //get the whereclause
                String whereClause = rs.getString("WHERECLAUSE");
                
                //if the whereclause is null or "", we don't know that we are going to do
                if(whereClause != null && ! whereClause.equals(""))
                {
                    //remove the white space
                    whereClause = whereClause.replaceAll(" ", "");
                   // if this is the old where clause then do the fix
                    if(whereClause.equals("personid=:createby"))
                    {
                        // After this update, the stripped clause no longer equals the old one, so
                        // rerunning the script changes nothing.
                        executeSql("update maxrelationship set whereclause = 'personid = (select personid from maxuser where userid=:createby)' "  +
                               "where name = 'PERSON' and parent = 'WORKLOG'");
                    }
                }
            }
            // The commit runs whether or not an update happened.
            executeSql("commit");

        }
        finally
        {
            if (rs != null)
                rs.close();
            if (s != null)
                s.close();
        }
    }
}
