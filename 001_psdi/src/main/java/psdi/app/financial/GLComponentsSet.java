/*
 * Holds the GL account components (segment values, each with a position in GLORDER) and keeps the
 * chart of accounts in step with them. findValidComponents narrows the set to the values allowed
 * at one segment position, optionally limited to values that occur in current chartofaccounts rows
 * together with the segments already chosen. activateGLComponents and inActivateGLComponents match
 * incoming (order, name) pairs against the loaded components and flip their active flag. They then
 * update chartofaccounts directly over JDBC for the affected accounts, and can return one
 * account's record set with its active flag set to match. The private helpers build SQL fragments
 * from segment values and double any single quotes.
 */
package psdi.app.financial;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import psdi.mbo.GLFormat;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

public class GLComponentsSet extends psdi.mbo.MboSet
    implements GLComponentsSetRemote
{

    public GLComponentsSet(MboServerInterface ms)
        throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms)
        throws MXException, RemoteException
    {
        return new GLComponents(ms);
    }

    public void findValidComponents(int componentNumber, String account[], boolean checkFlag, boolean fromCOA, String orgID)
        throws MXException, RemoteException
    {
        // GLCHECKCOA, read per organization, decides whether component choices must be backed by
        // existing chart of accounts rows. The navigator exclusion property is read only when that
        // check is on, and any failure while reading or parsing it falls back to false.
        boolean glCheckCOA = getMboServer().getMaxVar().getBoolean("GLCHECKCOA", orgID);
        Boolean excludeCOAProperty = Boolean.valueOf(false);
        if(glCheckCOA)
            try
            {
                String furtherCheckStr = MXServer.getMXServer().getProperty("mxe.app.financial.ExcludeCOACheckinNavigator");
                if(furtherCheckStr != null && !furtherCheckStr.equals(""))
                    excludeCOAProperty = Boolean.valueOf(MXFormat.stringToBoolean(furtherCheckStr, getUserInfo().getLocale()));
            }
            catch(Exception e)
            {
                excludeCOAProperty = Boolean.valueOf(false);
            }
        // componentNumber is zero-based and the column number is padded to two digits: position 0
        // gives glcomp01, position 8 gives glcomp09 and position 9 gives glcomp10.
        String comp = (componentNumber < 9 ? "glcomp0" : "glcomp") + (componentNumber + 1);
        // The copy keeps the caller's array intact when the current position is blanked below.
        // Blanking it makes additionalQuery skip that position, so the segment being chosen is not
        // filtered by its own old value.
        String segs[] = new String[account.length];
        System.arraycopy(account, 0, segs, 0, segs.length);
        // With an empty account array the where clause is not changed and the set is not
        // requeried; componentNumber must be a valid index into account.
        if(segs.length != 0)
        {
            segs[componentNumber] = "";
            if(orgID == null || orgID.equals(""))
                orgID = getProfile().getInsertOrg();
            String whereClause = "";
            String tempSQL = null;
            Date currentDate = MXServer.getMXServer().getDate();
            // This branch keeps component values that appear in a chartofaccounts row of the same
            // org that is active at the current date and matches every other filled segment. For
            // example, account {"10","","200"} at position 1 adds " glcomp01 = '10' and  glcomp03
            // = '200' and " inside the exists clause, with glcomp02 = glcomponents.compvalue. Both
            // :3 markers take the same timestamp.
            if(glCheckCOA && !fromCOA && !excludeCOAProperty.booleanValue())
            {
                String additionalQuery = additionalQuery(segs, componentNumber);
                tempSQL = "glorder = :1 and exists (select 1 from chartofaccounts where " + comp + " =glcomponents.compvalue and " + additionalQuery + "" + " ((expiredate is null or :3 < expiredate)  and (:3 >= activedate))  and orgid = :2 group by " + comp + ") and orgid = :2";
                SqlFormat sqf = new SqlFormat(tempSQL);
                sqf.setInt(1, componentNumber);
                sqf.setObject(2, "GLCOMPONENTS", "orgid", orgID);
                sqf.setTimestamp(3, currentDate);
                whereClause = sqf.format();
            } else
            {
                // This branch keeps active components at this position in the org. When the
                // exclusion property is on, it further limits them to the values
                // getNextValidCompList finds in matching accounts.
                String validList = "";
                if(excludeCOAProperty.booleanValue())
                {
                    String excludeSql = null;
                    String additionalQuery = additionalQuery(segs, componentNumber);
                    excludeSql = additionalQuery + "" + " ((expiredate is null or :3 < expiredate)  and (:3 >= activedate)) and orgid = :2";
                    SqlFormat sqf_A = new SqlFormat(excludeSql);
                    sqf_A.setObject(2, "GLCOMPONENTS", "orgid", orgID);
                    sqf_A.setTimestamp(3, currentDate);
                    String where_A = sqf_A.format();
                    // For positions below 9 this names the same column as comp. Position 0 skips
                    // the lookup, and an empty result also adds no IN restriction, so it never
                    // produces an empty list.
                    String nextCompAttr = "glcomp0" + (componentNumber + 1);
                    if(componentNumber > 0)
                        validList = getNextValidCompList(where_A, nextCompAttr);
                    if(validList != null && !validList.equals(""))
                        validList = " and compvalue in (" + validList + ")";
                }
                tempSQL = "glorder = :1 and active= :yes and orgid = :2" + validList;
                SqlFormat sqf = new SqlFormat(tempSQL);
                sqf.setInt(1, componentNumber);
                sqf.setObject(2, "GLCOMPONENTS", "orgid", orgID);
                whereClause = sqf.format();
            }
            // The set is only requeried by reset after the new where clause is in place.
            setWhere(whereClause);
            reset();
        }
    }

    public GLFormat getGLFormat(String orgID)
        throws MXException, RemoteException
    {
        return new GLFormat("", orgID);
    }

    /**
     * Builds the condition that picks the chartofaccounts rows affected by newly activated
     * components. comps has one slot per GLCONFIGURE row; each order value is used as a slot
     * index, so it must be below that count, and a repeated order keeps the last name. For every
     * filled slot i, the clause requires the column at i to equal that name. Each other column j
     * must then equal comps[j], or be null when that slot is empty, or hold an active component at
     * order j. These per-slot clauses are joined with OR. The :YES marker is left for the caller's
     * SqlFormat to fill.
     */
    private String generateSqlUpdate(Vector compName, Vector compOrder)
        throws MXException, RemoteException
    {
        MboSetRemote glconfig = getMboServer().getMboSet("GLCONFIGURE", getUserInfo());
        String comps[] = new String[glconfig.count()];
        Enumeration order = compOrder.elements();
        Enumeration value = compName.elements();
        int i;
        for(; order.hasMoreElements(); comps[i] = (String)value.nextElement())
            i = ((Integer)order.nextElement()).intValue();

        String clause1 = "";
        String clause2 = "";
        for(i = 0; i < comps.length; i++)
            if(comps[i] != null)
            {
                if(clause1.equals(""))
                    clause1 = clause1 + " ( ";
                else
                    clause1 = clause1 + " OR ( ";
                String nameOuter = GLComponents.generateGLCompColumn(i);
                clause1 = clause1 + nameOuter + " = '" + comps[i].replace("'", "''") + "'";
                // clause2 is rebuilt for every outer slot, so the inner conditions of one slot
                // never leak into the next.
                clause2 = "";
                for(int j = 0; j < comps.length; j++)
                    if(j != i)
                    {
                        String nameInner = GLComponents.generateGLCompColumn(j);
                        clause2 = clause2 + " and ( (" + nameInner;
                        if(comps[j] == null)
                            clause2 = clause2 + " is null) or (";
                        else
                            clause2 = clause2 + " = '" + comps[j].replace("'", "''") + "') or (";
                        clause2 = clause2 + nameInner + " in (select compvalue from glcomponents g where   " + "  compvalue = " + nameInner + " and glorder = " + j + " and g.active = :YES)) ) ";
                    }

                clause1 = clause1 + clause2 + " ) ";
            }

        return clause1;
    }

    /**
     * compName, compOrder, compDesc and compDescAsName are read in lockstep as parallel lists of
     * the same length. For each loaded component, the first pair whose order and name equal its
     * GLORDER and COMPVALUE is applied, and any later pairs are not examined. The first loop stops
     * when getMbo returns null, that is, after the last loaded component.
     */
    public AccountSetRemote activateGLComponents(String gla, Vector compName, Vector compDesc, Vector compDescAsName, 
            Vector compOrder, String ownerSysID, String sourceSysID, String senderSysID)
        throws MXException, RemoteException
    {
        int i = 0;
        boolean descAsNameFlag = false;
        int orderValue = 0;
        GLComponentsRemote currComp = null;
        Vector updateCOA = new Vector();
        Vector matchedNames = new Vector();
        Vector matchedOrders = new Vector();
        do
        {
            if((currComp = (GLComponentsRemote)getMbo(i)) == null)
                break;
            Enumeration eName = compName.elements();
            Enumeration eOrder = compOrder.elements();
            Enumeration eDesc = compDesc.elements();
            Enumeration eDescAsName = compDescAsName.elements();
            while(eName.hasMoreElements()) 
            {
                orderValue = ((Integer)eOrder.nextElement()).intValue();
                String nameValue = (String)eName.nextElement();
                String descValue = (String)eDesc.nextElement();
                descAsNameFlag = ((Boolean)eDescAsName.nextElement()).booleanValue();
                if(currComp.getInt("GLORDER") == orderValue && currComp.getString("COMPVALUE").equals(nameValue))
                {
                    matchedNames.addElement(nameValue);
                    matchedOrders.addElement(new Integer(orderValue));
                    // updateCOA records true only when this call actually turns an inactive
                    // component on, so chartofaccounts is touched only for real changes.
                    if(!currComp.getBoolean("active"))
                    {
                        currComp.setValue("active", true, NOACCESSCHECK);
                        updateCOA.addElement(new Boolean(true));
                    } else
                    {
                        updateCOA.addElement(new Boolean(false));
                    }
                    // The description is written only when one was sent and the
                    // description-as-name flag is false; SENDERSYSID is written even when it is
                    // null or empty.
                    if(descValue != null && !descValue.equals("") && !descAsNameFlag)
                        currComp.setValue("comptext", descValue, NOACCESSCHECK);
                    if(ownerSysID != null && !ownerSysID.equals(""))
                        currComp.setValue("OWNERSYSID", ownerSysID, NOACCESSCHECK);
                    if(sourceSysID != null && !sourceSysID.equals(""))
                        currComp.setValue("SOURCESYSID", sourceSysID, NOACCESSCHECK);
                    currComp.setValue("SENDERSYSID", senderSysID, NOACCESSCHECK);
                    break;
                }
            }
            i++;
        } while(true);

        String where = "";
        Enumeration eName = matchedNames.elements();
        Enumeration eOrder = matchedOrders.elements();
        Enumeration eUpdateCOA = updateCOA.elements();
        int updateCOASize = updateCOA.size();
        int updateCnt = 0;
        Vector enableComps = new Vector();
        Vector enableOrders = new Vector();
        // Pairs each flag with the (order, name) pair its component matched and stops after
        // updateCOA.size() entries.
        while(eName.hasMoreElements() && ++updateCnt <= updateCOASize)
        {
            int order = ((Integer)eOrder.nextElement()).intValue();
            String name = (String)eName.nextElement();
            boolean update = ((Boolean)eUpdateCOA.nextElement()).booleanValue();
            if(update)
            {
                enableComps.addElement(name);
                enableOrders.addElement(new Integer(order));
            }
        }

        where = generateSqlUpdate(enableComps, enableOrders);
        // The update makes each affected account active unless its oldexpiredate is already past,
        // moves activedate back to now when it lies later, and sets expiredate from oldexpiredate.
        // :&DATETIME& and :YES/:NO are resolved by SqlFormat with this user's info.
        if(!where.equals(""))
        {
            String statement = "update chartofaccounts set active = " + "case when oldexpiredate < :&DATETIME& then :NO else :YES end, " + "activedate = case when activedate < :&DATETIME& then activedate else :&DATETIME& end, " + "expiredate = case when oldexpiredate < :&DATETIME& then oldexpiredate else oldexpiredate end " + "where " + where;
            String updateStatement = (new SqlFormat(getUserInfo(), statement)).format();
            Connection con = null;
            // The update runs and commits on the user's own connection, apart from saving this
            // set. An SQLException rolls the set back and is rethrown as a system sql error
            // carrying the database error code, and the connection is freed in every case.
            try
            {
                con = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
                PreparedStatement pstmt = con.prepareStatement(updateStatement);
                pstmt.executeUpdate();
                pstmt.close();
                con.commit();
            }
            catch(SQLException e)
            {
                rollback();
                Object[] params = {
                    (new Integer(e.getErrorCode())).toString()
                };
                getMboLogger().error(e);
                throw new MXSystemException("system", "sql", params);
            }
            catch(RemoteException re)
            {
                rollback();
                throw re;
            }
            finally
            {
                if(con != null)
                    getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
            }
        }
        AccountSetRemote COASet = null;
        // When a GL account is given, only that account is fetched, and only if it also meets the
        // same condition; each such row is then marked active.
        if(where != "" && gla != null)
        {
            SqlFormat sqf2 = new SqlFormat(getUserInfo(), "glaccount=:1 and " + where);
            sqf2.setObject(1, "chartofaccounts", "glaccount", gla);
            COASet = (AccountSetRemote)getMbo().getMboSet("$getchartofaccounts", "CHARTOFACCOUNTS", sqf2.format());
            MboRemote account = null;
            for(i = 0; (account = COASet.getMbo(i)) != null; i++)
                account.setValue("active", true, 11L);

        }
        // An empty account set is returned as null, so callers get either null or a set holding at
        // least one account.
        if(COASet != null && COASet.isEmpty())
            COASet = null;
        return COASet;
    }

    /**
     * Mirrors activateGLComponents, but turns matching active components off. updateCOA is true
     * only for components that were active before this call.
     */
    public AccountSetRemote inActivateGLComponents(String gla, Vector compName, Vector compDesc, Vector compDescAsName, 
            Vector compOrder, String ownerSysID, String sourceSysID, String senderSysID)
        throws MXException, RemoteException
    {
        int i = 0;
        boolean descAsNameFlag = false;
        int orderValue = 0;
        GLComponentsRemote currComp = null;
        Vector updateCOA = new Vector();
        Vector matchedNames = new Vector();
        Vector matchedOrders = new Vector();
        do
        {
            if((currComp = (GLComponentsRemote)getMbo(i)) == null)
                break;
            Enumeration eName = compName.elements();
            Enumeration eOrder = compOrder.elements();
            Enumeration eDesc = compDesc.elements();
            Enumeration eDescAsName = compDescAsName.elements();
            while(eName.hasMoreElements()) 
            {
                orderValue = ((Integer)eOrder.nextElement()).intValue();
                String nameValue = (String)eName.nextElement();
                String descValue = (String)eDesc.nextElement();
                descAsNameFlag = ((Boolean)eDescAsName.nextElement()).booleanValue();
                if(currComp.getInt("GLORDER") == orderValue && currComp.getString("COMPVALUE").equals(nameValue))
                {
                    matchedNames.addElement(nameValue);
                    matchedOrders.addElement(new Integer(orderValue));
                    if(currComp.getBoolean("active"))
                    {
                        currComp.setValue("active", false, NOACCESSCHECK);
                        updateCOA.addElement(new Boolean(true));
                    } else
                    {
                        updateCOA.addElement(new Boolean(false));
                    }
                    if(descValue != null && !descValue.equals("") && !descAsNameFlag)
                        currComp.setValue("comptext", descValue, NOACCESSCHECK);
                    if(ownerSysID != null && !ownerSysID.equals(""))
                        currComp.setValue("OWNERSYSID", ownerSysID, NOACCESSCHECK);
                    if(sourceSysID != null && !sourceSysID.equals(""))
                        currComp.setValue("SOURCESYSID", sourceSysID, NOACCESSCHECK);
                    currComp.setValue("SENDERSYSID", senderSysID, NOACCESSCHECK);
                    break;
                }
            }
            i++;
        } while(true);
        String where = "";
        Enumeration eName = matchedNames.elements();
        Enumeration eOrder = matchedOrders.elements();
        Enumeration eUpdateCOA = updateCOA.elements();
        int updateCOASize = updateCOA.size();
        int updateCnt = 0;
        while(eName.hasMoreElements() && ++updateCnt <= updateCOASize) 
        {
            int order = ((Integer)eOrder.nextElement()).intValue();
            String name = (String)eName.nextElement();
            boolean update = ((Boolean)eUpdateCOA.nextElement()).booleanValue();
            // Builds a plain OR of column-equals-name tests. For example, names A at order 0 and B
            // at order 2 give a test on the column for position 0 equal to 'A' or the column for
            // position 2 equal to 'B'.
            if(update)
            {
                String quotedName = String.valueOf(name).replace("'", "''");
                if(where.equals(""))
                    where = GLComponents.generateGLCompColumn(order) + " = '" + quotedName + "'";
                else
                    where = where + " or " + GLComponents.generateGLCompColumn(order) + " = '" + quotedName + "'";
            }
        }
        AccountSetRemote COASet = null;
        if(!where.equals(""))
        {
            // Affected accounts become inactive, and their expiredate becomes oldexpiredate when
            // that is already past, otherwise now.
            SqlFormat sf = new SqlFormat(getUserInfo(), "update chartofaccounts set active=:NO, expiredate = case when oldexpiredate < :&DATETIME& then oldexpiredate else :&DATETIME& end where " + where);
            String statement = sf.format();
            Connection con = null;
            try
            {
                con = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
                PreparedStatement pstmt = con.prepareStatement(statement.toString());
                pstmt.executeUpdate();
                pstmt.close();
                con.commit();
            }
            catch(SQLException e)
            {
                rollback();
                Object params[] = {
                    (new Integer(e.getErrorCode())).toString()
                };
                getMboLogger().error(e);
                throw new MXSystemException("system", "sql", params);
            }
            catch(RemoteException re)
            {
                rollback();
                throw re;
            }
            finally
            {
                if(con != null)
                    getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
            }
            // Unlike activation, the given GL account is fetched by glaccount alone and marked
            // inactive. This happens only when at least one component was newly deactivated, so
            // otherwise the method returns null.
            if(gla != null)
            {
                SqlFormat sqf2 = new SqlFormat(getUserInfo(), "glaccount=:1");
                sqf2.setObject(1, "chartofaccounts", "glaccount", gla);
                COASet = (AccountSetRemote)getMbo().getMboSet("$getchartofaccounts", "CHARTOFACCOUNTS", sqf2.format());
                MboRemote account = null;
                for(i = 0; (account = COASet.getMbo(i)) != null; i++)
                    account.setValue("active", false, 11L);

            }
        }
        if(COASet != null && COASet.isEmpty())
            COASet = null;
        return COASet;
    }

    public void save()
        throws MXException, RemoteException
    {
        // The saverecord warning is added only after super.save returns normally.
        super.save();
        addWarning(new MXApplicationException("system", "saverecord"));
    }

    public String getMultiSiteWhere()
        throws MXException, RemoteException
    {
        return "";
    }

    /**
     * Returns one "glcompNN = 'value' and " term for each non-empty segment, ending in " and " so
     * the caller can append its date condition directly. For {"10","","200"} it gives " glcomp01 =
     * '10' and  glcomp03 = '200' and ". Every entry must be non-null.
     */
    private String additionalQuery(String account[], int componentNumber)
    {
        StringBuffer query = new StringBuffer();
        for(int i = 0; i < account.length; i++)
        {
            String segment = null;
            if(account[i].length() > 0)
            {
                String comp = (i < 9 ? "glcomp0" : "glcomp") + (i + 1);
                segment = account[i].replace("'", "''");
                query.append(" " + comp + " = '" + segment + "'");
                query.append(" and ");
            }
        }

        return query.toString();
    }

    /**
     * whereClause must already be a fully formatted condition. Distinct non-empty values of the
     * column become a quoted comma list such as 'A','B'. Any exception yields an empty string,
     * which the caller treats as no restriction, and the connection is freed in finally.
     */
    public String getNextValidCompList(String whereClause, String nextCompAttr)
        throws MXException, RemoteException
    {
        String COASql = "select distinct(" + nextCompAttr + ") from chartofaccounts where " + whereClause;
        String validList = "";
        Statement s = null;
        ResultSet rs = null;
        try
        {
            Connection con = MXServer.getMXServer().getDBManager().getConnection(getUserInfo().getConnectionKey());
            s = con.createStatement();
            for(rs = s.executeQuery(COASql); rs.next();)
            {
                String nextCompValue = rs.getString(1);
                if(nextCompValue != null && !nextCompValue.equals(""))
                    if(validList.equals(""))
                        validList = "'" + nextCompValue.replace("'", "''") + "'";
                    else
                        validList = validList + ",'" + nextCompValue.replace("'", "''") + "'";
            }

            s.close();
        }
        catch(Exception e)
        {
            validList = "";
        }
        finally
        {
            MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
        }
        return validList;
    }
}
