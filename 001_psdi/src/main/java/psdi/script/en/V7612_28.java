/*
 * Fills in missing next physical count dates in invbalances. The constructor checks maxvars for
 * MTENABLED = 1: if it is set, doUpdate runs on each tenant's connection, otherwise once on the
 * given connection. doUpdate reads every row that has a physcntdate but no nextphycntdate and sets
 * nextphycntdate to physcntdate plus CCF days. getCCF looks up CCF in inventory and keeps the last
 * key and its value in fields, so a run of rows that share a key triggers only one lookup.
 */
package psdi.script.en;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.util.PrepareInsert;
import com.ibm.tivoli.maximo.util.buildscript.PreparedSelectServer;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import psdi.script.AutoUpgradeTemplate;

public class V7612_28 extends AutoUpgradeTemplate
{
	/**
	 * Holds the key (item, location, item set, site, org) whose CCF was fetched last.
	 */
	private AttributeStorage currentCCF = null;
	
	/**
	 * Holds the CCF value for currentCCF, which is returned again while the row key stays the
	 * same.
	 */
	private int CCF=0;
	
	private PreparedSelectServer pss;
	
	/**
	 * Holds the key columns for the inventory lookup: the query columns minus invbalancesid,
	 * physcntdate, binnum and lotnum, which leaves itemsetid, itemnum, location, siteid and orgid.
	 */
	private AttributeStorageDefinition origKeys;
	
	public V7612_28(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		super(con, params, ps);
		
		boolean mtEnabled = SQLUtility.exists(con, "select 1 from maxvars where varname = 'MTENABLED' and varvalue = '1' ");
		if (mtEnabled)
		{
			// run the update once for every tenant
			MTConnection mtc = con.unwrap(MTConnection.class);

			Set<MTContext> targets = mtc.getTenantContexts();

			for (MTContext context : targets)
			{
				Connection textCon = mtc.getContextConnection(context);
				doUpdate(textCon);
			}
		}
		else
		{
			doUpdate(con);
		}
		
	}
	
	private void doUpdate(Connection dbcon) throws SQLException
	{
	
		AttributeStorageDefinition tableASD = AttributeStorageDefinition.getTableASD(dbcon,"invbalances");
		
		// The key column types come from the table's own definition, so the values load with the
		// types the database uses.
		AttributeStorageDefinition queryASD = new AttributeStorageDefinition(new String[]{"invbalancesid","physcntdate"},new AttributeClass[]{AttributeClass.Long,AttributeClass.DateTime});
		queryASD.addDefinition("itemsetid", tableASD.getStorageClass("itemsetid"));
		queryASD.addDefinition("itemnum", tableASD.getStorageClass("itemnum"));
		queryASD.addDefinition("location", tableASD.getStorageClass("location"));
		queryASD.addDefinition("siteid", tableASD.getStorageClass("siteid"));
		queryASD.addDefinition("orgid", tableASD.getStorageClass("orgid"));
		queryASD.addDefinition("binnum", tableASD.getStorageClass("binnum"));
		queryASD.addDefinition("lotnum", tableASD.getStorageClass("lotnum"));
		
		PrepareInsert updateInvBalance = new PrepareInsert(dbcon,"update invbalances set nextphycntdate= ? where invbalancesid= ? ",new AttributeClass[]{AttributeClass.DateTime,AttributeClass.Long});
		
		// The sort covers the same five columns that getCCF compares, so rows that share a key
		// arrive together and the cache hits.
		String query = "select "+ queryASD.getSelectColumns()+ " from invbalances where nextphycntdate is null and physcntdate is not null "
				+"order by itemnum, location, itemsetid, siteid, orgid";
		
		PreparedStatement queryor = dbcon.prepareStatement(query);
		ResultSet rs = queryor.executeQuery();
		origKeys = AttributeStorageDefinition.reduce(queryASD,new String[]{"invbalancesid","physcntdate","binnum","lotnum"});
		pss = new PreparedSelectServer(dbcon);
		while(rs.next())
		{
			AttributeStorage as = new AttributeStorage(queryASD);
			as.loadFromResultSet(rs);
			// need the CCF
			int CCF = getCCF(dbcon,as);
			Calendar phyCal = Calendar.getInstance();
			phyCal.setTime(as.getTimestamp("physcntdate"));
			// For example, a count on day 5 with a CCF of 14 gives day 19, and add carries into
			// the next month past its end. A CCF of 0 keeps the same date.
			phyCal.add(Calendar.DAY_OF_MONTH,CCF);
			// The time of day from physcntdate is kept in the new date.
			Date newcountdate = new Date(phyCal.getTime().getTime());
			updateInvBalance.insert(new Object[]{newcountdate,as.getLong("invbalancesid")});
				
		}
		updateInvBalance.close();
		pss.close();
		queryor.close();
		dbcon.commit();
	}
	
	private int getCCF(Connection dbconn, AttributeStorage as) throws SQLException
	{
		PreparedStatement ps;
		
		// A new key is detected by comparing five fields; binnum and lotnum are ignored, so bins
		// and lots of the same item at a location share one CCF.
		boolean sameCCF = currentCCF != null 
				&& currentCCF.get("itemnum").equals(as.get("itemnum")) 
				&& currentCCF.get("location").equals(as.get("location"))
				&& currentCCF.get("itemsetid").equals(as.get("itemsetid"))
				&& currentCCF.get("siteid").equals(as.get("siteid"))
				&& currentCCF.get("orgid").equals(as.get("orgid"));
	
		if (sameCCF)
			return CCF;
		currentCCF = new AttributeStorage(origKeys);
		currentCCF.copyFromStorage(as);
		// setupQuery receives the inventory select together with currentCCF, which carries only
		// the five key values.
		ps = PreparedSelectServer.setupQuery(pss, "select ccf from inventory ", currentCCF);
		ResultSet rs = ps.executeQuery();
		if (rs.next()){
			CCF = rs.getInt(1);
		}
		
		return CCF;
	}


}
