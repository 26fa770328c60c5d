/*
 * Transaction-date rows of a budget rule, each naming a date attribute of the rule's transaction
 * object as a plain column or as relation.column. createWhereClauseForPeriod turns them into one
 * SQL condition that holds when any listed date falls in the period, with the start inclusive and
 * the end exclusive. When every attribute goes through the same relation, a single exists subquery
 * holds all ranges; otherwise each attribute adds its own range or exists test, OR-ed together.
 * formatSubSelect rewrites a relation's bind names into columns of the transaction table, so the
 * subquery is tied to the outer row.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class BudgetRuleTransactionDateSet extends MboSet implements BudgetRuleTransactionDateSetRemote {

    public BudgetRuleTransactionDateSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    public int getSequenceMax() throws RemoteException, MXException {
        // Starts below any real sequence, so an empty set is recognized and reported as 0.
        int max = Integer.MIN_VALUE;
        for (BudgetRuleTransactionDateRemote transactionDate = (BudgetRuleTransactionDateRemote) this.moveFirst();
             transactionDate != null;
             transactionDate = (BudgetRuleTransactionDateRemote) this.moveNext()) {
            max = Math.max(max, transactionDate.getSequence());
        }

        return max == Integer.MIN_VALUE ? 0 : max;
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new BudgetRuleTransactionDate(ms);
    }

    private String formatSubSelect(String parentTable, String request) {
        String tmp = request;

        int ind = 0;
        // Replaces each ':' after position 0 with the parent table name and a dot; e.g. with
        // parentTable PO, "ponum = :ponum and siteid = :siteid" becomes "ponum = PO.ponum and
        // siteid = PO.siteid". ind stays put after a replacement, so the search resumes inside the
        // inserted name. A :YES or :NO that ends the text is stepped over unchanged.
        while ((ind = tmp.indexOf(':', ind)) > 0) {
            if (tmp.substring(ind).equalsIgnoreCase(":YES")) {
                ind += 4;
            } else if (tmp.substring(ind).equalsIgnoreCase(":NO")) {
                ind += 3;
            } else {
                tmp = tmp.substring(0, ind) + parentTable + "." + tmp.substring(ind + 1);
            }
        }

        return tmp;

    }

    @Override
    public String createWhereClauseForPeriod(Period period, String transactionObject) throws RemoteException, MXException {

        StringBuilder res = new StringBuilder();

        // Resets the set and asks for ascending SEQUENCE order before the rows are read.
        this.reset();
        this.setOrderBy("SEQUENCE ASC");
        /*
         * Optimisation: try to use the exists query
         */

        BudgetRuleTransactionDateRemote transDateMbo = null;

        String sameObject = "";
        // The first pass decides sameObject: it stays "" while attributes are plain columns and
        // takes the relation name when the first attribute is relation.column. It becomes null
        // once attributes mix plain and related columns or use two relations, which ends the loop.
        for (int i = 0; (transDateMbo = (BudgetRuleTransactionDateRemote)this.getMbo(i)) != null && sameObject != null; i++) {

            String transactionDateAttributeName = transDateMbo.getAttributeName();
            if (transactionDateAttributeName.indexOf('.') > -1) {
                String relationName = transactionDateAttributeName.split("\\.")[0];
                if (sameObject.equals("")) {
                    // A related attribute after a plain one cannot share a relation with it, so
                    // sameObject becomes null; e.g. ORDERDATE followed by POLINE.X.
                    sameObject = i == 0 ? relationName : null;
                }
                if (!relationName.equals(sameObject)) {
                    sameObject = null;
                }
            } else if (!sameObject.equals("")) {
                sameObject = null;
            }
        }

        if (sameObject != null && !sameObject.equals("")) {
            // The relation is looked up on the transaction object; its SQL, rewritten by
            // formatSubSelect, ties rows of the related table to the outer transaction row.
            RelationInfo relationInfo = this.getMboServer().getMboSet(transactionObject, this.getUserInfo()).getMboSetInfo().getRelationInfo(sameObject);
            String whereClause = relationInfo.getSqlExpr();
            whereClause = formatSubSelect(transactionObject, whereClause);

            // AND is added only when the relation has SQL, so an empty relation leaves just the
            // date ranges.
            if (whereClause.trim().length() != 0) {
                whereClause = whereClause + " AND (";
            }
            for (int i = 0; (transDateMbo = (BudgetRuleTransactionDateRemote)this.getMbo(i)) != null; i++) {
                if (i != 0) {
                    whereClause = whereClause + " OR ";
                }
                String transactionDateAttributeName = transDateMbo.getAttributeName();

                // The column after the dot is compared with the period bounds, which
                // SqlFormat.getDateFunction turns into database date expressions; the ranges for
                // all attributes are OR-ed inside one parenthesis.
                whereClause = whereClause
                    + "(" + transactionDateAttributeName.split("\\.")[1] + " >= " + SqlFormat.getDateFunction(period.getStartDate())+ " and " + transactionDateAttributeName.split("\\.")[1] + " < " + SqlFormat.getDateFunction(period.getEndDate()) + ")";
            }
            whereClause = whereClause + ")";

            // The subquery reads the table of the relation's destination object.
            res.append("exists (SELECT 1 FROM ")
                .append(this.getMboServer().getMboSet(relationInfo.getDest(), this.getUserInfo()).getMboSetInfo().getEntityName()).append(" WHERE ").append(whereClause)
                .append(")");
        } else {
            for (int i = 0; (transDateMbo = (BudgetRuleTransactionDateRemote)this.getMbo(i)) != null; i++) {
                if (i != 0) {
                    res.append(" OR ");
                }
                String transactionDateAttributeName = transDateMbo.getAttributeName();
                // A plain attribute gets a direct range test on the transaction table's column.
                if (transactionDateAttributeName.indexOf('.') <= -1) {
                    res.append("(")
                    .append(transactionDateAttributeName).append(" >= " + SqlFormat.getDateFunction(period.getStartDate()) + " and ").append(transactionDateAttributeName).append(" < " + SqlFormat.getDateFunction(period.getEndDate())).append(")");
                }
                else {
                    // In the mixed case each related attribute gets its own exists subquery over
                    // its own relation.
                    RelationInfo relationInfo = this.getMboServer().getMboSet(transactionObject, this.getUserInfo()).getMboSetInfo().getRelationInfo(transactionDateAttributeName.split("\\.")[0]);
                    String whereClause = relationInfo.getSqlExpr();
                    whereClause = formatSubSelect(transactionObject, whereClause);

                    if (whereClause.trim().length() != 0) {
                        whereClause = whereClause + " AND ";
                    }

                    whereClause = whereClause
                        + "(" + transactionDateAttributeName.split("\\.")[1] + " >= " + SqlFormat.getDateFunction(period.getStartDate())+ " and " + transactionDateAttributeName.split("\\.")[1] + " < " + SqlFormat.getDateFunction(period.getEndDate()) + ")";

                    res.append("exists (SELECT 1 FROM ")
                        .append(this.getMboServer().getMboSet(relationInfo.getDest(), this.getUserInfo()).getMboSetInfo().getEntityName()).append(" WHERE ").append(whereClause)
                        .append(")");
                }

            }
        }


        // The result is empty when the set has no rows.
        return res.toString();

    }
}
