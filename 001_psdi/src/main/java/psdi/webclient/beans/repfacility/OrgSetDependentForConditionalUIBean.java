/*
 * Builds an ORGANIZATION record set that is limited to the organizations relevant to the current
 * screen, and attaches it during initialization to the bean's own record, which is cast to
 * OrgSetHolderForConditionalUIRemote. On the list tab the limit comes from the results table:
 * either the unique IDs of its selected rows or its complete where clause, wrapped in an orgid
 * subquery over the results set's table. Off the list tab the limit is the single orgid of the
 * main application record. When the where clause uses multilanguage QBE, getMLFromClause and the
 * recursive getSubJoinClause build an outer-join FROM clause over the language tables, so the
 * subquery can still resolve those columns.
 */
package psdi.webclient.beans.repfacility;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import psdi.app.common.OrgSetHolderForConditionalUIRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;

public class OrgSetDependentForConditionalUIBean extends DataBean
{

    public OrgSetDependentForConditionalUIBean()
    {
    }

    protected void initialize()
        throws MXException, RemoteException
    {
        super.initialize();
        if(app.onListTab())
        {
            ResultsBean resultsBean = app.getResultsBean();
            if(resultsBean != null)
            {
                MboSetRemote orgSet = null;
                // With table-state flag 0x8000 set, the limit is built from the rows currently
                // selected in the results table rather than from its query.
                if(resultsBean.getTableStateFlags().isFlagSet(0x8000L))
                {
                    MboSetRemote mboSet = resultsBean.getMboSet();
                    Vector mbos = mboSet.getSelection();
                    StringBuilder sb = new StringBuilder();
                    for(Iterator it = mbos.iterator(); it.hasNext();)
                    {
                        MboRemote mbo = (MboRemote)it.next();
                        // Collects unique IDs as a comma list; for example, IDs 11 and 42 give
                        // "11,42,", and the trailing comma is removed below.
                        sb.append(mbo.getUniqueIDValue() + ",");
                    }

                    // With no selected rows, orgSet stays null, and setOrgSet receives null.
                    if(sb.length() > 0)
                    {
                        sb.delete(sb.length() - 1, sb.length());
                        orgSet = getMXSession().getMXServerRemote().getMboSet("ORGANIZATION", mboSet.getUserInfo());
                        // For a set named WORKORDER with unique ID column WORKORDERID this yields
                        // "orgid in (select orgid from workorder where workorderid in (11,42))".
                        orgSet.setRelationship("orgid in (select orgid from " + mboSet.getName().toLowerCase() + " where " + mboSet.getMboSetInfo().getUniqueIDName().toLowerCase() + " in (" + sb.toString() + "))");
                    }
                } else
                {
                    MboSetRemote mboSet = resultsBean.getMboSet();
                    String addWhere = "";
                    String completeWhere = mboSet.getCompleteWhere();
                    // A blank complete where leaves addWhere empty, so the org set is created
                    // without any relationship and no orgid limit is applied.
                    if(completeWhere != null && completeWhere.trim().length() > 0)
                        addWhere = " where " + completeWhere;
                    orgSet = getMXSession().getMXServerRemote().getMboSet("ORGANIZATION", mboSet.getUserInfo());
                    if(addWhere.length() > 0)
                    {
                        String orgRel = "orgid in (select orgid from " + mboSet.getName().toLowerCase() + addWhere + ") ";
                        // Multilanguage QBE can refer to language-table columns, so the subquery's
                        // FROM is replaced by the join chain from getMLFromClause.
                        if(mboSet.hasMLQbe())
                        {
                            HashMap langTableNames = mboSet.getMboSetInfo().getLangTableNames();
                            StringBuffer sbOrgRel = getMLFromClause(langTableNames, false, mboSet);
                            if(sbOrgRel != null)
                                orgRel = "orgid in (select orgid from " + sbOrgRel.toString() + addWhere + ") ";
                        }
                        orgSet.setRelationship(orgRel);
                    }
                }
                OrgSetHolderForConditionalUIRemote mbo = (OrgSetHolderForConditionalUIRemote)getMbo();
                mbo.setOrgSet(orgSet);
            }
        } else
        {
            MboRemote mainRecord = app.getAppBean().getMbo();
            MboSetRemote orgSet = getMXSession().getMXServerRemote().getMboSet("ORGANIZATION", mainRecord.getUserInfo());
            OrgSetHolderForConditionalUIRemote mbo = (OrgSetHolderForConditionalUIRemote)getMbo();
            // The orgid value goes through SqlFormat.getSQLString before it is placed between
            // single quotes, giving, for example, orgid = 'ORG1'.
            orgSet.setRelationship("orgid = '" + SqlFormat.getSQLString(mainRecord.getString("orgid")) + "'");
            mbo.setOrgSet(orgSet);
        }
    }

    /**
     * Wraps the join chain in the ODBC outer-join escape {oj ...}, except when the database
     * product name contains DB2, where the chain is emitted bare. langTableNames must not be
     * empty, because getSubJoinClause calls next() on its iterator straight away.
     */
    private StringBuffer getMLFromClause(HashMap langTableNames, boolean useSchemaOwner, MboSetRemote msr)
        throws MXException, RemoteException
    {
        boolean db2 = MXServer.getMXServer().getDatabaseProductName().toUpperCase().indexOf("DB2") != -1;
        StringBuffer fromClause = null;
        Iterator langNameIt = langTableNames.keySet().iterator();
        // The innermost join target is the extended view when the set has extended attributes, and
        // the entity otherwise.
        String entityName = msr.getMboSetInfo().hasExtendedAttrs() ? msr.getMboSetInfo().getExtendedViewName() : msr.getMboSetInfo().getEntityName();
        if(!db2)
            fromClause = new StringBuffer("{oj ");
        else
            fromClause = new StringBuffer("");
        fromClause.append(getSubJoinClause(langTableNames, entityName, langNameIt, useSchemaOwner, msr));
        if(!db2)
            fromClause.append("}");
        return fromClause;
    }

    /**
     * Takes one base table per call and recurses while the iterator has more. For base tables A
     * then B, language tables LA and LB, and entity E, it yields "la right outer join (lb right
     * outer join e on (...)) on (la.ownerid=e.<key> and ...)". Each ON clause ties the language
     * table's ownerid to the entity column for that base table's unique ID, and limits rows to the
     * user's language code.
     */
    private StringBuffer getSubJoinClause(HashMap langTableNames, String entityName, Iterator moreTables, boolean useSchemaOwner, MboSetRemote msr)
        throws MXException, RemoteException
    {
        StringBuffer sb = new StringBuffer();
        String thisTable = (String)moreTables.next();
        String langTable = ((String)langTableNames.get(thisTable)).toLowerCase();
        String basicTableId = MXServer.getMXServer().getMaximoDD().getUniqueIdColumn(thisTable);
        String keyInEntity = msr.getMboSetInfo().getEntity().getColumnName(basicTableId, thisTable);
        if(useSchemaOwner)
            sb.append(((MboSet)msr).getMboServer().getSchemaOwner() + "." + langTable);
        else
            sb.append(langTable);
        sb.append(" right outer join ");
        if(moreTables.hasNext())
        {
            sb.append("(");
            sb.append(getSubJoinClause(langTableNames, entityName, moreTables, useSchemaOwner, msr));
            sb.append(")");
        } else
        if(useSchemaOwner)
            sb.append(((MboSet)msr).getMboServer().getSchemaOwner() + "." + entityName.toLowerCase());
        else
            sb.append(entityName.toLowerCase());
        sb.append(" on (");
        sb.append(langTable);
        sb.append(".ownerid=");
        sb.append(entityName.toLowerCase());
        sb.append(".");
        sb.append(keyInEntity.toLowerCase());
        UserInfo userInfo = msr.getUserInfo();
        String langCodeColumn = MXServer.getMXServer().getMaximoDD().getLangCodeColumn(langTable.toUpperCase()).toLowerCase();
        // The closing parenthesis of the ON clause is part of this string, and SqlFormat formats
        // it with the user's info before it is appended.
        SqlFormat sqf = new SqlFormat(userInfo, langTable + "." + langCodeColumn + "=" + "'" + userInfo.getLangCode() + "')");
        sb.append(" and ");
        sb.append(sqf.format());
        return sb;
    }
}
