/*
 * An axis number row belonging to a budget. When added, it takes the budget's keys and the next
 * sequence number. It refuses deletion while the budget awaits approval or is closed, and deleting
 * it also deletes every line of that budget. getBudgetCodes reads the axis definition linked to
 * the row and queries the object that definition names. It returns a map from code to description
 * for each record in the given org, and in the given site where that applies, whose code is not
 * yet used on a line of this budget.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class BudgetAnalysisAxisNumber extends Mbo implements BudgetAnalysisAxisNumberRemote
{
    public BudgetAnalysisAxisNumber(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The axis's budget: the owner of its set, else (an axis read on its own) its BUDGET.
     */
    public MboRemote getOwner()
    {
        return getOwnerOrRelated("BUDGET");
    }

    /**
     * READONLY is set unless the budget is a draft, and flag 4 while it is closed, both taken from
     * the owning budget; a RemoteException leaves the flags as super.init set them.
     */
    public void init() throws MXException
    {
        super.init();
        try
        {
            BudgetRemote budget = (BudgetRemote)getOwner();
            setFlag(READONLY, !budget.isDraft());
            setFlag(4, budget.isClosed());
        }
        catch(RemoteException re)
        {

        }
    }

    public void canDelete() throws MXException, RemoteException
    {
        super.canDelete();
        // The state check runs after super.canDelete, so the base rules are applied first; either
        // state raises the budget error.
        BudgetRemote budget = (BudgetRemote)getOwner();
        if(budget.isWaitingForApproval() || budget.isClosed())
            throw new MXApplicationException("budget", "cannotDeleteAxisNumber");
        else
            return;
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        BudgetRemote budget = (BudgetRemote)getOwner();
        // The keys are copied from the owning budget, so add needs an owner. SEQUENCE is one more
        // than the set's current maximum; for example, a maximum of 3 gives 4.
        setValue("BUDGETNUM", budget.getBudgetNum());
        setValue("ORGID", budget.getOrgID());
        setValue("SITEID", budget.getSiteID());
        setValue("SEQUENCE", 1 + ((BudgetAnalysisAxisNumberSetRemote)getThisMboSet()).getSequenceMax());
    }

    public void delete(long accessModifier) throws MXException, RemoteException
    {
        super.delete(accessModifier);
        BudgetRemote budget = (BudgetRemote)getOwner();
        // Removing any one axis number clears all lines of the owning budget, using the same
        // access modifier.
        budget.getLines().deleteAll(accessModifier);
    }

    public int getSequence() throws RemoteException, MXException
    {
        return getInt("SEQUENCE");
    }

    public String getBudgetAnalysisAxisNum() throws RemoteException, MXException
    {
        return getString("BUDGETANALYSISAXISNUM");
    }

    public String getBudgetNum() throws RemoteException, MXException
    {
        return getString("BUDGETNUM");
    }

    public String getOrgID() throws RemoteException, MXException
    {
        return getString("ORGID");
    }

    public String getSiteID() throws RemoteException, MXException
    {
        return getString("SITEID");
    }

    public BudgetAnalysisAxisRemote getBudgetAnalysisAxis() throws RemoteException, MXException
    {
        // This gives the first record of the BUDGETANALYSISAXIS relationship; other records in it
        // are ignored.
        return (BudgetAnalysisAxisRemote)getMboSet("BUDGETANALYSISAXIS").getMbo(0);
    }

    public String getCondition() throws RemoteException, MXException
    {
        return getString("CONDITION");
    }

    public Map<String, String> getBudgetCodes(String orgID, String siteID) throws RemoteException, MXException
    {
        BudgetAnalysisAxisRemote axis = getBudgetAnalysisAxis();
        // The object name comes from the axis, so the queried table varies per axis. It is also
        // spliced as text into the subquery below to qualify the outer columns.
        MboSetRemote analysisAxisObjects = getMboServer().getMboSet(axis.getObjectName(), getUserInfo());
        analysisAxisObjects.setFlag(DISCARDABLE, true);
        Map<String, String> results = new HashMap<>();
        String attributeName = axis.getAttributeName();
        String descAttributeName = axis.getDescriptionAttributeName();
        String whereClause;
        // Site filtering applies only when the caller passes a site and the queried object has a
        // SITEID attribute. With siteID null, the org-only clause is used.
        boolean useSiteId = siteID != null && analysisAxisObjects.getMboSetInfo().getAttribute("SITEID") != null;
        if(useSiteId){
            // The not-exists subquery drops any record whose attribute value already appears as
            // budgetcode on a line of budget :2 in the same org and site.
            whereClause = " orgid = :1 AND siteid = :3 AND not exists (SELECT * FROM budget INNER JOIN budgetline ON budget.budgetnum = budgetline.budgetnum AND budget.orgid = budgetline.orgid AND budget.siteid = budgetline.siteid WHERE budget.budgetnum = :2 AND budget.orgid = " + axis.getObjectName() + ".orgid AND budget.siteid = " + axis.getObjectName() + ".siteid AND budgetline.budgetcode = " + axis.getObjectName() + "." + attributeName + ")";
        } else{
            whereClause = " orgid = :1 AND " +
            "not exists (SELECT * FROM budget INNER JOIN budgetline ON budget.budgetnum = budgetline.budgetnum AND budget.orgid = budgetline.orgid " +
            "WHERE budget.budgetnum = :2 " +
            "AND budget.orgid = " + axis.getObjectName() + ".orgid " +
            "AND budgetline.budgetcode = " + axis.getObjectName() + "." + attributeName + ")";

        }

        SqlFormat sqf = new SqlFormat(getUserInfo(), whereClause);
        sqf.setObject(1, axis.getObjectName(), "ORGID", orgID);
        // Parameter :2 is the owning budget's number, formatted as BUDGETLINE.BUDGETNUM.
        sqf.setObject(2, "BUDGETLINE", "BUDGETNUM", ((BudgetRemote)getOwner()).getBudgetNum());
        if(useSiteId){
            sqf.setObject(3, axis.getObjectName(), "SITEID", siteID);
        }
        CombineWhereClauses clauses = new CombineWhereClauses(sqf.format());
        // The axis's own CONDITION, when non-empty, is combined with the generated clause.
        if(getCondition() != null && getCondition().length() > 0)
            clauses.addWhere(getCondition());
        analysisAxisObjects.setFlag(DISCARDABLE, true);
        analysisAxisObjects.setWhere(clauses.getWhereClause());
        // reset makes the set requery with the new where clause before rows are read.
        analysisAxisObjects.reset();
        MboRemote object = null;
        int i = 0;
        // Rows are read by index until getMbo returns null. If two rows share a code, the later
        // description replaces the earlier one in the map.
        while((object = analysisAxisObjects.getMbo(i)) != null) 
        {
            results.put(object.getString(attributeName), object.getString(descAttributeName)); i++;
        }
        return results;
    }
}
