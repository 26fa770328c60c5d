/*
 * Budget rule record owned by a budget: it names a transaction object, a list of date attributes,
 * an optional condition, an operator and per-axis associations, and turns these into SQL where
 * clauses. The unflagged-transaction clause combines several tests: a not-exists check on
 * budgetflag, the rule's condition, the first axis association's condition, the period clause from
 * the transaction-date set, and an org/site filter. The flagged clause finds flagged rows whose
 * stored rowstamp differs from the current one. Budget codes for a transaction are built by
 * reading one attribute per analysis axis through cached associations. Most methods cast the owner
 * to BudgetRemote, so the rule must be reached through a budget.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.common.condition.MaxCondition;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXException;

public class BudgetRule extends Mbo implements BudgetRuleRemote {

    /**
     * Maps the OPERATION column text to an Operator. The static block at the end fills it once
     * with "+" and "-", so any other stored value makes getOperator return null.
     */
    private static final Map<String, Operator> operators = new HashMap<String, Operator>();

    public BudgetRule(MboSet ms) throws RemoteException {
        super(ms);
    }

    @Override
    public void delete(long accessModifier) throws MXException, RemoteException {
        // Deletes this rule first, then every related association and transaction-date row through
        // the ASSOC and BUDGETRULETRANSDATE relations, passing on the same access modifier.
        super.delete(accessModifier);
        this.getMboSet("ASSOC").deleteAll(accessModifier);
        this.getMboSet("BUDGETRULETRANSDATE").deleteAll(accessModifier);
    }

    @Override
    public String getType() throws RemoteException, MXException {
        return this.getString("TYPE");
    }

    @Override
    public Operator getOperator() throws RemoteException, MXException {
        return operators.get(this.getString("OPERATION"));
    }

    @Override
    public String getObjectName() throws RemoteException, MXException {
        return this.getString("OBJECTNAME");
    }

    public String getOrgID() throws RemoteException, MXException {
        return this.getString("ORGID");
    }

    @Override
    public String getAttributeName() throws RemoteException, MXException {
        return this.getString("ATTRIBUTENAME");
    }

    @Override
    public String getRelation2Owner() throws RemoteException, MXException {
        return this.getString("RELATION2OWNER");
    }

    public MaxCondition getCondition() throws RemoteException, MXException {
        // The CONDITION value is looked up in the server-wide condition cache; null is returned
        // only when the column reads as null.
        String conditionNum =  this.getString("CONDITION");
        if (conditionNum == null) {
            return null;
        }
        return MXServer.getMXServer().getConditionCache().get(conditionNum);
    }

    public BudgetRuleAssociationSetRemote getAssocations() throws RemoteException, MXException {
        return (BudgetRuleAssociationSetRemote) this.getMboSet("ASSOC");
    }

    @Override
    public BudgetRuleTransactionDateSetRemote getTransactionsDates() throws RemoteException, MXException {
        return (BudgetRuleTransactionDateSetRemote) this.getMboSet("BUDGETRULETRANSDATE");
    }

    @Override
    public MboSetRemote getTransactions() throws RemoteException, MXException {
        // Opens a fresh set on the rule's transaction object for the current user; the
        // where-clause builders use it only to read that object's unique ID column name.
        return this.getMboServer().getMboSet(this.getObjectName(), this.getUserInfo());
    }

    public String getBudgetCodeAttributeName(String analysisAxis) throws RemoteException, MXException {
        // The association comes from the per-axis cache filled by getAssociationForAxis.
        return this.getAssociationForAxis(analysisAxis).getString("ATTRIBUTENAME");
    }

    @Override
    public String getWhereClause4FlaggedTransactions() throws RemoteException, MXException {
        // Builds a clause for transactions already flagged for this budget and rule whose
        // budgetflag.transactionrowstamp differs from the transaction row's current rowstamp; the
        // owner must be a budget.
        BudgetRemote budget = (BudgetRemote) this.getOwner();

        StringBuilder whereClause = new StringBuilder("exists (SELECT * FROM budgetflag WHERE budgetid = :1 AND transactionobject = :2 AND budgetruleid = :3 ");

        // Correlates the subquery with the outer transaction table through its unique ID column,
        // e.g. "transactionid = PO.POID" when the object is PO and POID is its unique ID name.
        whereClause.append(" AND transactionid = ").append(this.getObjectName()).append('.').append(this.getTransactions().getMboSetInfo().getUniqueIDName()).append(' ');
        whereClause.append(" AND transactionrowstamp != ").append(this.getObjectName()).append(".rowstamp");
        whereClause.append(")");

        SqlFormat sqf = new SqlFormat(this.getUserInfo(), whereClause.toString());

        // :1 is the owning budget's unique ID, :2 the object name formatted as a
        // BUDGETFLAG.TRANSACTIONOBJECT value, and :3 this rule's unique ID.
        sqf.setLong(1, budget.getUniqueIDValue());
        sqf.setObject(2, "BUDGETFLAG", "TRANSACTIONOBJECT", this.getObjectName());
        sqf.setLong(3, this.getUniqueIDValue());

        return sqf.format();
    }


    /**
     * Create the where clause for the unflagged transactions
     * <p>
     * not exists (SELECT * FROM budgetflag WHERE budgetid = [budgetuniqueid] AND transactionobject = [budgetrule.objectname] AND budgetruleid = [budgetrule.uniqueid])<br>
     * AND [transactionsdatesevent.attributename] >= [periodstartdate] AND [transactionsdatesevent.attributename] < [periodenddate]<br>
     *  ([budgetrule.condition]) AND orgid = [budget.orgid] AND siteid = [budget.siteid]
     * @param period the period to use
     * @return the where clause to be used to retrieve 'transactions' associated with period
     * @throws RemoteException
     * @throws MXException
     */
    @Override
    public String getWhereClause4UnFlaggedTransactions(Period period) throws RemoteException, MXException {
        BudgetRuleTransactionDateSetRemote transactionDates = this.getTransactionsDates();
        BudgetRemote budget = (BudgetRemote) this.getOwner();

        String orgId = budget.getOrgID();
        String siteId = budget.getSiteID();

        // The siteid test and its :2 bind are added only when the budget has a non-empty site, so
        // a budget without a site matches every site of the org.
        String orgSiteClause = "orgid = :1 " + (siteId != null && siteId.length() > 0 ?  " AND siteid = :2" : "");
        SqlFormat sqfOrgSiteClause = new SqlFormat(this.getUserInfo(), orgSiteClause);
        sqfOrgSiteClause.setObject(1, this.getObjectName(), "ORGID", orgId);
        if (siteId != null && siteId.length() > 0) {
            sqfOrgSiteClause.setObject(2, this.getObjectName(), "SITEID", siteId);
        }

        // Keeps only transactions with no budgetflag row for this budget, object and rule; the
        // binds below follow the same order as in the flagged clause.
        StringBuilder unflaggedWhereClause = new StringBuilder("not exists (SELECT * FROM budgetflag WHERE budgetid = :1 AND transactionobject = :2 AND budgetruleid = :3 ");
        unflaggedWhereClause.append(" AND transactionid = ").append(this.getObjectName()).append('.').append(this.getTransactions().getMboSetInfo().getUniqueIDName()).append(' ');
        unflaggedWhereClause.append(")");

        SqlFormat sqfUnflaggedWhereClause = new SqlFormat(this.getUserInfo(), unflaggedWhereClause.toString());

        sqfUnflaggedWhereClause.setLong(1, budget.getUniqueIDValue());
        sqfUnflaggedWhereClause.setObject(2, "BUDGETFLAG", "TRANSACTIONOBJECT", this.getObjectName());
        sqfUnflaggedWhereClause.setLong(3, this.getUniqueIDValue());

        // Date-range test built by the transaction-date set for this period against the
        // transaction object's columns.
        String periodWhereClause = transactionDates.createWhereClauseForPeriod(period, this.getObjectName());

        CombineWhereClauses finalClause = new CombineWhereClauses(sqfUnflaggedWhereClause.format());
        MaxCondition cond = this.getCondition();
        if (cond != null && cond.getExpression() != null) {

            String expr = (cond.getExpression());
            if (this.getOwner() != null &&  this.getOwner() instanceof BudgetRemote) {
                // Every :budgetid in the rule condition becomes the owner budget's numeric
                // budgetid before formatting; SqlFormat then resolves the remaining binds against
                // this rule record.
                while (expr.indexOf(":budgetid") > -1) {
                    expr = expr.replace(":budgetid", new Long(this.getOwner().getLong("budgetid")).toString());
                }
            }
            SqlFormat sqf = new SqlFormat(this, expr);
            finalClause.addWhere(sqf.format());
        }


        // Only the first analysis axis in sequence order is used here: the condition of its
        // association with this rule, if any, is applied to the transactions.
        MboSetRemote axisNumSet = budget.getMboSet("BUDGETANALYSISAXIS");

        axisNumSet.setOrderBy("sequence");
        axisNumSet.reset();
        MboRemote axisNum = axisNumSet.getMbo(0);

        // :budgetrulenum and :orgid are taken from this rule; :1 is the axis number formatted as a
        // BUDGETANALYSISAXISNUMBER value.
        SqlFormat sqfBudRuleAssocWhereClause = new SqlFormat(this, "budgetrulenum=:budgetrulenum and orgid = :orgid and budgetanalysisaxisnum = :1");
        sqfBudRuleAssocWhereClause.setObject(1, "BUDGETANALYSISAXISNUMBER", "BUDGETANALYSISAXISNUM",
                axisNum.getString("budgetanalysisaxisnum"));

        MboRemote budgetRuleAssoc = this.getMboSet("$BUDRULEASSOC", "BUDGETRULEASSOC",
                sqfBudRuleAssocWhereClause.format()).getMbo(0);

        if (budgetRuleAssoc != null) {
            String budgetRuleAssocCondNum = budgetRuleAssoc.getString("condition");
            MaxCondition budgetRuleAssocCond = null;
            if ( budgetRuleAssocCondNum != null && !budgetRuleAssocCondNum.equals("")) {
                budgetRuleAssocCond =
                        MXServer.getMXServer().getConditionCache().get(budgetRuleAssocCondNum);
            }

            if (budgetRuleAssocCond != null) {
                // The association condition runs through a named related set on the budget over
                // the transaction object, and that set's complete where clause is appended. The
                // name carries this rule's ID and the condition number, so each pair gets its own
                // set.
                finalClause.addWhere(
                        (budget.getMboSet("$BUDCONDCLAUSE" + this.getUniqueIDValue() + "_" + budgetRuleAssocCondNum, this.getString("objectname"), budgetRuleAssocCond.getExpression()).getCompleteWhere()));
            }
        }
        // The final clause holds, in this order: the flag test, the rule condition, the
        // association condition, the period test, then org/site.
        finalClause.addWhere(periodWhereClause);
        finalClause.addWhere(sqfOrgSiteClause.format());
        return finalClause.getWhereClause();
    }


    /**
     * Variant of the unflagged clause without the first-axis association condition and without
     * :budgetid substitution; the rule condition expression is appended as stored.
     */
    public String getWhereClause4UnFlaggedTransactions2(Period period) throws RemoteException, MXException {
        BudgetRuleTransactionDateSetRemote transactionDates = this.getTransactionsDates();
        BudgetRemote budget = (BudgetRemote) this.getOwner();

        String orgId = budget.getOrgID();
        String siteId = budget.getSiteID();

        String orgSiteClause = "orgid = :1 " + (siteId != null && siteId.length() > 0 ?  " AND siteid = :2" : "");
        SqlFormat sqfOrgSiteClause = new SqlFormat(this.getUserInfo(), orgSiteClause);
        sqfOrgSiteClause.setObject(1, this.getObjectName(), "ORGID", orgId);
        if (siteId != null && siteId.length() > 0) {
            sqfOrgSiteClause.setObject(2, this.getObjectName(), "SITEID", siteId);
        }

        StringBuilder unflaggedWhereClause = new StringBuilder("not exists (SELECT * FROM budgetflag WHERE budgetid = :1 AND transactionobject = :2 AND budgetruleid = :3 ");
        unflaggedWhereClause.append(" AND transactionid = ").append(this.getObjectName()).append('.').append(this.getTransactions().getMboSetInfo().getUniqueIDName()).append(' ');
        unflaggedWhereClause.append(")");

        SqlFormat sqfUnflaggedWhereClause = new SqlFormat(this.getUserInfo(), unflaggedWhereClause.toString());

        sqfUnflaggedWhereClause.setLong(1, budget.getUniqueIDValue());
        sqfUnflaggedWhereClause.setObject(2, "BUDGETFLAG", "TRANSACTIONOBJECT", this.getObjectName());
        sqfUnflaggedWhereClause.setLong(3, this.getUniqueIDValue());

        String periodWhereClause = transactionDates.createWhereClauseForPeriod(period, this.getObjectName());

        CombineWhereClauses finalClause = new CombineWhereClauses(sqfUnflaggedWhereClause.format());
        MaxCondition cond = this.getCondition();
        if (cond != null && cond.getExpression() != null) {

            finalClause.addWhere(this.getCondition().getExpression());
        }
        finalClause.addWhere(periodWhereClause);
        finalClause.addWhere(sqfOrgSiteClause.format());
        return finalClause.getWhereClause();
    }

     /**
      * Per-instance cache of associations keyed by BUDGETANALYSISAXISNUM, filled on the first call
      * to getAssociationForAxis and rebuilt only while it is null or empty.
      */
     Map<String, BudgetRuleAssociationRemote> associations = null;
     BudgetRuleAssociationSetRemote associationSet = null;

    public BudgetRuleAssociationRemote getAssociationForAxis(String analysisAxis) throws RemoteException, MXException {

        if (associationSet == null) {
            associationSet = this.getAssocations();
            // The association set is fetched once and flagged DISCARDABLE; the map below is built
            // from its records.
            associationSet.setFlag(DISCARDABLE, true);
        }
        if (associations == null || associations.size() == 0) {
            associations = new HashMap<String,BudgetRuleAssociationRemote>();
            BudgetRuleAssociationRemote association = null;
            // Walks the set by index until getMbo returns null; a later row with the same axis
            // number replaces an earlier one in the map.
            for (int i = 0; (association = (BudgetRuleAssociationRemote) associationSet.getMbo(i)) != null ; i++) {
                associations.put(association.getString("BUDGETANALYSISAXISNUM"), association);
            }
        }

        return associations.get(analysisAxis);

    }

    @Override
    public String getBudgetCodeForTransaction(MboRemote transaction) throws RemoteException, MXException {
        BudgetRemote budget = (BudgetRemote) this.getOwner();

        BudgetAnalysisAxisNumberSetRemote budgetAnalaysisAxisNumbers = budget.getBudgetAnalysisAxes();
        Map<Integer, String> res = new HashMap<Integer,String>();

        // Produces one code part per analysis axis of the owning budget: the axis's association
        // names the attribute, and its data accessor reads that value from the transaction.
        for (BudgetAnalysisAxisNumberRemote axisNumber =
             (BudgetAnalysisAxisNumberRemote) budgetAnalaysisAxisNumbers.moveFirst();
             axisNumber != null;
             axisNumber = (BudgetAnalysisAxisNumberRemote) budgetAnalaysisAxisNumbers.moveNext()) {
            BudgetRuleAssociationRemote assoc =
                this.getAssociationForAxis(axisNumber.getBudgetAnalysisAxisNum());
            String budgetCodePart =
                assoc.getDataAccessorInstance().getValue(transaction,
                                                         assoc.getAttributeName()).toString();
            res.put(axisNumber.getSequence(), budgetCodePart);
        }
        StringBuilder completeBudgetCode = new StringBuilder();

        List<Integer> keyset = new ArrayList<Integer>(res.keySet());

        // Parts are joined in ascending axis sequence with '-' and the trailing dash is dropped;
        // e.g. sequence 2 giving "ABC" and sequence 1 giving "100" yields "100-ABC".
        Collections.sort(keyset);
        for (Integer i : keyset) {
            completeBudgetCode.append(res.get(i));
            completeBudgetCode.append("-");
        }
        return completeBudgetCode.substring(0, completeBudgetCode.length() - 1);
    }

    public String getBudgetRuleNum() throws RemoteException, MXException {
        return this.getString("BUDGETRULENUM");
    }

    @Override
    public boolean hasAllAssociationForAxes(BudgetAnalysisAxisNumberSetRemote axes) throws RemoteException, MXException {
        // Returns true only if every axis in the given set has an association on this rule; the
        // loop stops at the first axis without one, and an empty axis set yields true.
        boolean hasAllAssoc = true;
        BudgetAnalysisAxisNumberRemote axisNumber = (BudgetAnalysisAxisNumberRemote) axes.moveFirst();
        while (hasAllAssoc && axisNumber != null) {
            hasAllAssoc = this.getAssociationForAxis(axisNumber.getBudgetAnalysisAxisNum()) != null;
            axisNumber = (BudgetAnalysisAxisNumberRemote) axes.moveNext();
        }
        return hasAllAssoc;
    }

    static {
        operators.put("+", Operator.ADDITION);
        operators.put("-", Operator.SUBSTRACTION);
    }
}
