/*
 * Runs a solution search: a search record holding classification and description is turned into
 * QBE values and a user where clause on a results table. That table is the SearchSol bean when the
 * application record is a ticket, and results_showlist otherwise. find combines the class
 * structure ID found from the classification path, every active solution status value, and a
 * description text search whose syntax depends on the database product. clear resets the table to
 * the active-status defaults. Other actions clear the filter, return to the list tab, start a
 * worklog on the first record, or open a dialog for linear asset filtering.
 */
package psdi.webclient.beans.servicedesk;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Map;
import java.util.StringTokenizer;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.solution.virtual.SearchSolutionSetRemote;
import psdi.app.ticket.SRRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.WebClientEvent;

public class SearchBean extends AppBean
{
	// Oracle Text keywords that are escaped with braces in contains() searches
	private String oracleOpLiteralList[] = { "and", "or", "not", "equiv",
			"accum", "minus", "near",
			"NT", "BT", "BTG", "BTP", "BTI", "fuzzy", "HASPATH", "INPATH",
			"MDATA", "NT", "NTG", "NTP", "NTI", "PT", "RT", "SQE", "SYN",
			"TR", "TT", "WITHIN" };

	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();

		// Only for ticket records. The MAXAPPS row for the current app, which getMbo(0) expects to
		// exist, gives the original app name. Unless that name or the current app is viewsr, a
		// search record is added with the ticket's classification hierarchy path filled in.
		if (app.getAppBean().getMbo() != null
				&& app.getAppBean().getMbo().isBasedOn("TICKET"))
		{
			SqlFormat sqlf = new SqlFormat(app.getAppBean().getMbo()
					.getUserInfo(), "app = :1");
			sqlf.setObject(1, "MAXAPPS", "APP", app.getApp());
			MboSetRemote mboSet = app.getAppBean().getMbo()
					.getMboSet("$MAXAPP", "MAXAPPS", sqlf.format());
			String appName = mboSet.getMbo(0).getString("originalapp");
			if (!appName.equalsIgnoreCase("viewsr")
					&& !app.getApp().equalsIgnoreCase("viewsr"))
			{

				String classstructureid = app.getAppBean().getString(
						"CLASSSTRUCTURE.HIERARCHYPATH");
				MboSetRemote searchSolution = getMboSet();
				searchSolution.add();
				searchSolution.getMbo(0).setValue("classification",
						classstructureid, MboConstants.NOACCESSCHECK);

				fireDataChangedEvent();
				fireStructureChangedEvent();
			}
		}

	}

	public int searchsr() throws MXException, RemoteException
	{
		DataBean tableBean = app.getDataBean("results_showlist");
		// QBE is made case-insensitive, and reset reruns the query.
		tableBean.setQbeCaseSensitive(false);
		tableBean.reset();
		sessionContext.queueRefreshEvent();
		return EVENT_HANDLED;

	}

	public int clearsr() throws MXException, RemoteException
	{
		// Just clear the filter.
		resultsBean.clearSavedQbeSettings();
		return resultsBean.clearfilter();
	}

	public int clear() throws MXException, RemoteException
	{
		// Get the external default value of the ACTIVE solution status.
		String status = MXServer.getMXServer().getMaximoDD().getTranslator()
				.toExternalDefaultValue("SOLUTIONSTATUS", "ACTIVE", getMbo());

		setValue("classification", "", MboConstants.NOACCESSCHECK);
		setValue("classstructureid", "", MboConstants.NOACCESSCHECK);
		setValue("description", "", MboConstants.NOACCESSCHECK);

		DataBean tableBean = null;
		if (app.getAppBean().getMboSet().isBasedOn("TICKET"))
		{
			tableBean = app.getDataBean("SearchSol");
		} else
		{

			tableBean = app.getDataBean("results_showlist");
		}
		tableBean.resetQbe();
		// The status QBE is "=" plus the external default of ACTIVE, so only that one value
		// matches, whereas find lists every external ACTIVE value.
		tableBean.setQbe("STATUS", "=" + status);
		if (appName.equalsIgnoreCase("searchsol"))
		{
			tableBean.setQbe("SELFSERVACCESS", "1");
		}
		if (app.getAppBean().getMboSet().isBasedOn("TICKET"))
		{
			// The user where keeps only active-status rows through the synonym domain. For
			// non-ticket records it is set only in the searchsol app; otherwise the previous user
			// where stays as it is.
			tableBean
					.setUserWhere("1=1 and status in (select value from synonymdomain where domainid ='SOLUTIONSTATUS' and maxvalue='ACTIVE')");

		} else
		{
			if (appName.equalsIgnoreCase("searchsol"))
			{

				tableBean
						.setUserWhere("1=1 and selfservaccess=1 and status in (select value from synonymdomain where domainid ='SOLUTIONSTATUS' and maxvalue='ACTIVE')");
			}
		}

		tableBean.reset();
		sessionContext.queueRefreshEvent();
		return EVENT_HANDLED;

	}

	public int selectrecord() throws MXException, RemoteException
	{
		int ret = super.selectrecord();
		// After the inherited selection, queues a move to the insert tab, then a refresh.
		sessionContext.queueEvent(new WebClientEvent("gototab", sessionContext
				.getCurrentAppId(), "insert", sessionContext));
		sessionContext.queueRefreshEvent();
		return ret;
	}

	public int find() throws MXException, RemoteException
	{

		DataBean tableBean = null;
		if (app.getAppBean().getMbo() != null
				&& app.getAppBean().getMbo().isBasedOn("TICKET"))
		{
			tableBean = app.getDataBean("SearchSol");
		} else
		{
			tableBean = app.getDataBean("results_showlist");
		}
		// Exact match is off while the existing solution and type QBE values are read, and is
		// turned back on before the query reruns with them.
		tableBean.setQbeExactMatch(false);

		String hierarchy = getString("classification");
		String classstructure = findClassStructureFromHierarchy(hierarchy);
		String solution = tableBean.getQbe("solution");
		String type = tableBean.getQbe("type");

		if (getMbo() != null)
		{
			String description = getMbo().getString("description");
			addDescriptionSearch(tableBean,description);
		}
		
		if (appName.equalsIgnoreCase("searchsol"))
		{
			tableBean.setQbe("SELFSERVACCESS", "1");
		}

		String activeSolStatus[] = MXServer.getMXServer().getMaximoDD()
				.getTranslator().getExternalValues("SOLUTIONSTATUS", "ACTIVE",
						null, null);
		StringBuilder statusList = new StringBuilder();
		for (String status : activeSolStatus)
		{
			// Each external ACTIVE value is followed by a comma; values A and B give "A,B,", which
			// becomes the STATUS QBE.
			statusList.append(status + ",");
		}

		tableBean.setQbe("STATUS", statusList.toString());
		tableBean.setQbe("CLASSANCESTOR.ANCESTOR", classstructure);
		tableBean.setQbe("solution", solution);
		tableBean.setQbe("type", type);
		tableBean.setQbeCaseSensitive(false);
		tableBean.setQbeExactMatch(true);
		tableBean.reset();
		sessionContext.queueRefreshEvent();

		return EVENT_HANDLED;
	}

	/**
	 * Replaces the results table's user where with a text search over the solution description,
	 * the l_solution description and the SOLUTION long description. A null or blank description
	 * clears the user where instead. The description is first escaped with SqlFormat.getSQLString
	 * and then wrapped in the database's own full-text syntax.
	 */
	private void addDescriptionSearch(DataBean tableBean,String description)
	throws RemoteException, MXException	{
		
		
		if ((description != null) && (description.trim().length() != 0))
		{
			String quotedDesc = SqlFormat
					.getSQLString(description);

			String ldtext = "";
			String desc = "";
			String ldesc = "";

			// Build the text search conditions in the syntax of the database in use.
			String getDB=getDBType();
			
			// Oracle: each whitespace-separated token that matches an operator word, ignoring
			// case, is wrapped in braces, and * becomes %. For example, "pump and valve*" becomes
			// "pump  {and}  valve%" (the spaces are doubled) inside contains(...,'$...') > 0.
			if(getDB=="ORACLE")
			{
				StringTokenizer st=new StringTokenizer(quotedDesc);
				String token = "";
				StringBuffer sbf=new StringBuffer();
				while(st.hasMoreTokens())
				{				    
				    token=st.nextToken();
				    if(isStrOracleOpLiteral(token))
				    	sbf.append(" {"+token+"} ");
				    else
				    	sbf.append(" "+token+" ");
				}
				quotedDesc= sbf.toString();
				quotedDesc = quotedDesc.replace("*", "%");
				quotedDesc=quotedDesc.trim();
				ldtext = "contains(ldtext,'$" + quotedDesc + "') > 0";
				desc = "contains(solution.description,'$" + quotedDesc
						+ "') > 0";
				ldesc = "contains(l_solution.description,'$" + quotedDesc
						+ "') > 0";
				
			}
			else
			if(getDB=="SQLSERVER")
			{
				// SQL Server: the whole escaped text is searched as one double-quoted phrase.
				ldtext = "contains(ldtext,'\"" + quotedDesc + "\"')";
				desc = "contains(solution.description,'\"" + quotedDesc
						+ "\"')";
				ldesc = "contains(l_solution.description,'\"" + quotedDesc
						+ "\"')";
			}
			else
			{
				// Other products, including DB2 and UNKNOWN: when the solution set's
				// long-description search type is TEXT, contains(...)=1 is used with % turned into
				// *. Otherwise like '%...%' is used, with both description sides upper-cased.
				SearchSolutionSetRemote ssSetRemote = (SearchSolutionSetRemote) getMboSet();
				String searchType = ssSetRemote.getLDSearchType();	
				
				
				if (searchType.equalsIgnoreCase("TEXT"))
				{
					quotedDesc = quotedDesc.replace("%", "*");
					ldtext = "contains(ldtext,'\"" + quotedDesc + "\"')=1";
					desc = "contains(solution.description,'\"" + quotedDesc
							+ "\"')=1";
					ldesc = "contains(l_solution.description,'\"" + quotedDesc
							+ "\"')=1";
				} else
				{
					ldtext = "ldtext like '%" + quotedDesc + "%'";
					desc = "upper(solution.description) like '%"
							+ quotedDesc.toUpperCase() + "%'";
					ldesc = "upper(l_solution.description) like '%"
							+ quotedDesc.toUpperCase() + "%'";
				}
			}	
			
			MboSet solnSet = getSolutionMboSet(getMbo().getUserInfo());
			
			// With multilanguage processing, the clause ORs the description, language-table
			// description and long-description matches. Without it, solution IDs from the
			// long-description match and from the description match are joined with union all
			// inside one IN list.
			boolean ml = solnSet.processML();
			String selectClause = null;
			if (ml)
			{
				selectClause = "( " + desc + ") or (" + ldesc + ")"
						+ " or solutionid in (select solutionid from solution "
						+ "where (exists " + "(select ldkey from "
						+ "longdescription where ldownertable = 'SOLUTION' and "
						+ "solution.solutionid = longdescription.ldkey and " + "(" + ldtext
						+ ")" + "))" + ")";
			} else
			{
				selectClause = "(solutionid in (select solutionid from solution "
						+ "where ( exists (select ldkey from longdescription where "
						+ "ldownertable = 'SOLUTION' and solution.solutionid = longdescription.ldkey and "
						+ " "
						+ ldtext
						+ " ) )"
						+ " union all "
						+ "select solutionid from solution where " + desc + "))";
			}

			SqlFormat sqf = new SqlFormat(getMbo().getUserInfo(), selectClause);
			tableBean.setUserWhere(sqf.format());
		} else
		{
			tableBean.setUserWhere("");
		}
	}
	
	/**
	 * A null or blank hierarchy gives "", and a path with no class structure gives the literal
	 * --NOTFOUND--, so the ancestor QBE is still set to a value rather than left empty.
	 */
	private String findClassStructureFromHierarchy(String hierarchy)
			throws MXException, RemoteException
	{
		String retValue = "";
		if (hierarchy != null && hierarchy.trim().length() > 0)
		{

			MboRemote classStructMbo = ((AssetCatalogServiceRemote) MXServer
					.getMXServer().lookup("ASSETCATALOG"))
					.getClassStructureFromPath(sessionContext.getMXSession()
							.getUserInfo(), hierarchy);
			if (classStructMbo == null)
			{
				retValue = "--NOTFOUND--";
			} else
			{
				retValue = classStructMbo.getString("classstructureid");
			}

		}
		return retValue;
	}

	public int returnSolution() throws MXException, RemoteException
	{
		// Runs the save prompt first. If the user has a default query, it is applied by clause
		// name; otherwise the TICKETUID QBE is cleared, and the current QBE settings are saved and
		// restored. The table is then reset and the list tab shown.
		saveYesNoInteractionCheck();
		DataBean tableBean = app.getDataBean("results_showlist");
		Map query = app.getUserDefaultQuery();
		if (query != null)
		{
			tableBean.useQuery((String) query.get("CLAUSENAME"));
		} else
		{
			tableBean.setQbe("TICKETUID", "");
			tableBean.saveCurrentQbeSettings(true);
			tableBean.restoreSavedQbeSettings();
		}
		tableBean.reset();
		sessionContext.queueEvent(new WebClientEvent("gototab", sessionContext
				.getCurrentAppId(), "list", sessionContext));
		sessionContext.queueRefreshEvent();
		return EVENT_HANDLED;

	}
    /**
     * Reads the product name from the JDBC metadata of a system-user connection and maps it to
     * ORACLE, SQLSERVER (a name containing MICROSOFT), DB2 or UNKNOWN. An SQLException leaves the
     * name empty, which gives UNKNOWN. The connection key is freed in finally, so it is released
     * on failure too.
     */
    private String getDBType() throws RemoteException,MXException
    {
    	String mroDBType="";
    	ConnectionKey conKey = null;

    	try 
    	{
    		  conKey = MXServer.getMXServer().getSystemUserInfo().getConnectionKey();
    		  
    		  mroDBType=MXServer.getMXServer().getDBManager().getConnection(
    		    conKey).getMetaData().getDatabaseProductName().toUpperCase(); }
    		 catch (SQLException ex) { 
    			System.out.println(">>> getDatabaseProductName: " + ex.getMessage()); 
    		} finally {
    		     if (conKey != null)  MXServer .getMXServer( ).getDBManager().freeConnection(conKey);
                }

    	if(mroDBType.indexOf("ORACLE")>=0)
    		 mroDBType="ORACLE";
    	else if(mroDBType.indexOf("MICROSOFT")>=0)
    			mroDBType="SQLSERVER";
    	else if(mroDBType.indexOf("DB2")>=0)
			mroDBType="DB2";
    	else
    		mroDBType="UNKNOWN";
    	 return mroDBType;
    }
	public int filterByLinearAssets() throws MXException, RemoteException
	{
		  RequestHandler.showDialog(sessionContext, "FLTRLASET");
		  return EVENT_HANDLED;
	}
	
	public boolean hasSigOptionAccess(int row, String sigOption) throws RemoteException, MXException
	{
		// A negative row means no table row, so the option is checked on the application's current
		// record through getMboOrZombie.
		if (row < 0)
		{
			return this.app.getAppBean().getMboOrZombie().sigopGranted(sigOption.toUpperCase());
		}
		else
		{
			return super.hasSigOptionAccess(row, sigOption);
		}
	}
	
	/**
	 * Matches ignoring case, so "AND" or "Near" are braced just like "and".
	 */
	private boolean isStrOracleOpLiteral(String str)
	{
		for(int i=0;i<oracleOpLiteralList.length;i++)
		{
			if(str.equalsIgnoreCase(oracleOpLiteralList[i]))
				return true;
		}
		return false;
	}
	
	public int servicelog() throws MXException, RemoteException
	   {		
			// The first record of this bean's set is cast to SRRemote before a new worklog is
			// started on it.
			MboRemote srRemote = getMboSet().moveFirst();
		   ((SRRemote)srRemote).newWorkLog();
		   // Returns EVENT_CONTINUE, unlike the EVENT_HANDLED the other actions return.
		   return EVENT_CONTINUE;
	   }
	
	/**
	 * Used only for its processML() answer when addDescriptionSearch picks the clause shape.
	 */
	private MboSet getSolutionMboSet(UserInfo userInfo) throws RemoteException, MXException
	{		
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote solutionSet = mxServer.getMboSet("SOLUTION", userInfo);
		return (MboSet)solutionSet;
	}


}
