/*
 * Manages a work order's job plan number attribute: it limits choices to active job plans of the
 * record's org and site or global ones, checks the entered value, and copies the chosen job plan
 * into the work plan. validate() turns a generic invalid-job-plan error into a work-order one,
 * then determineSafetyPlanAction stores in three instance fields whether the safety plan should
 * change, stay or be removed, sometimes after a yes/no/cancel prompt. action() reads those fields
 * later, so validate must run first for them to match the current value. getList narrows the list
 * further by linked assets, locations, items and work order classes, using numbered binds filled
 * through SqlFormat.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.app.jobplan.FldJpnum;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class FldWOJobPlan extends FldJpnum
{
	/**
	 * Decision set by determineSafetyPlanAction and read by action: CANCEL, NOCHANGE, CHANGE or
	 * REMOVE. It starts as CANCEL, and with hadSafetyPlan starting true, action leaves the safety
	 * plan alone if no decision was made.
	 */
	String changeSafetyPlan = "CANCEL";
	/**
	 * Id from the work order's getSafetyPlanID, written to SafetyPlanID when the decision is
	 * CHANGE.
	 */
	String newSafetyPlanID = "";
	/**
	 * Whether the work order already had a safety plan when the decision was made.
	 */
	boolean hadSafetyPlan = true;

	public void initValue() throws MXException, RemoteException
	{
		super.initValue();
		mboValue.setFlag(512L, true);
	}

	public FldWOJobPlan(MboValue mbv) throws MXException
	{
		super(mbv);
		String thisAttr = getMboValue().getAttributeName();
		// JOBPLAN relationship matches job plans whose jpnum equals this attribute's value; action
		// reads the plan through it.
		setRelationship("JOBPLAN", "jpnum = :" + thisAttr);

		// Allowed rows: same org and site, org-wide with no site, or global with neither, and only
		// in an active status.
		setListCriteria("((orgid=:orgid and siteid=:siteid) or (orgid=:orgid and siteid is null) or (orgid is null "
				+ "and siteid is null)) and status in ("
				+ getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE") + ")");

		String[] source =
		{ "jpnum", "pluscrevnum" };
		String[] target =
		{ "jpnum", "pluscjprevnum" };
		// add the map between the keys of the relationship and those for the lookup
		setLookupKeyMapInOrder(target, source);
		
	}

	public void init() throws MXException, RemoteException
	{
		Mbo mbo = getMboValue().getMbo();
		// Only WO owners get the job plan field flag; other owner types are left unchanged.
		if (mbo instanceof WO)
		{
			((WO) getMboValue().getMbo()).setJobPlanFieldFlag();
		}
	}

	public void validate() throws MXException, RemoteException
	{
		// Filter JobPlan list against active status
		String sActiveJPs = "((orgid=:orgid and siteid=:siteid) or (orgid=:orgid and siteid is null) or (orgid is null "
				+ "and siteid is null)) and status in ("
				+ getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE") + ")";
		// Criteria are reset each time because getList may have replaced them with a narrower
		// filter.
		setListCriteria(sActiveJPs);

		try
		{
			super.validate();
			// When the job plan is cleared, the revision number is blanked as well so it no longer
			// refers to a revision of the old plan.
			if (getMboValue().isNull())
			{
				MboRemote wo = this.getMboValue().getMbo();
				if (wo != null)
				{
					wo.setValue("pluscjprevnum", "", 11L);
				}
			}
		}
		catch (MXApplicationException mxe)
		{
			// Only the jobplan/notvalidjp error is rewritten. Its parameters are the column title,
			// the entered value and the external active status in lower case. Every other error is
			// rethrown unchanged.
			if (mxe.getErrorGroup().equalsIgnoreCase("jobplan") && (mxe.getErrorKey().equalsIgnoreCase("notvalidjp")))
			{
				String jpTitle = this.getMboValue().getColumnTitle();
				String jpnum = this.getMboValue().getString();
				String actstatus = getTranslator().toExternalDefaultValue("JOBPLANSTATUS", "ACTIVE", this.getMboValue().getMbo());
				String lowercaseStat = "";
				if (actstatus != null)
				{
					lowercaseStat = actstatus.toLowerCase();
				}
				Object[] params =
				{ jpTitle, jpnum, lowercaseStat };

				throw new MXApplicationException("workorder", "notvalidciforwo", params); // Modify error message to be bespoke to WO
			}
			else
			{
				throw mxe;
			}
		}
		// Reached only when validation passed. It may throw a yes/no/cancel prompt, which stops
		// validation until the user answers.
		determineSafetyPlanAction();
	}

	public void action() throws MXException, RemoteException
	{
		WO wo = (WO) getMboValue().getMbo();
		MboSetRemote jobPlanSet = wo.getMboSet("JOBPLAN");
		MboRemote jobplan;
		// Reset so the relationship set is fetched again for the new value before the first row is
		// taken.
		jobPlanSet.reset();
		jobplan = jobPlanSet.getMbo(0);

		if (!getMboValue().isNull())
		{
			wo.setValue("reqasstdwntime", jobplan.getBoolean("reqasstdwntime"), NOACCESSCHECK);
		}

		// check whether job plan has nested job plans.
		if (jobplan != null && wo.getMboServer().getMaxVar().getBoolean("NESTEDJOBPLANS", wo.getOrgSiteForMaxvar("NESTEDJOBPLANS"))
				&& jobplan.getBoolean("hasnestedjp") && !MXServer.getBulletinBoard().isPosted("PM.GeneratingWork"))
		{
			// Nested branch: nested job plans are enabled for the org or site, the plan has nested
			// plans, and PM work generation is not posted. Here only non-interactive users get the
			// copy and safety plan handling; interactive users skip both.
			UserInfo ui = wo.getUserInfo();
			if (!ui.isInteractive())
			{
				// The asset attribute cache is cleared both before and after copying the plan into
				// the work plan.
				AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) ((AppService) wo.getMboServer()).getMXServer()
						.lookup("ASSETCATALOG");
				assetCatService.clearAssetAttrHash();
				wo.copyJobPlanToWorkPlan();
				assetCatService.clearAssetAttrHash();
				// CANCEL with an existing safety plan returns at once, so the HASCHILDREN, set
				// closing and dynamic units-of-work steps below do not run.
				if (changeSafetyPlan.equals("CANCEL") & hadSafetyPlan)
				{
					return;
				}
				if (changeSafetyPlan.equals("NOCHANGE"))
				{
				}
				if (changeSafetyPlan.equals("CHANGE"))
				{
					wo.setValue("SafetyPlanID", newSafetyPlanID, NOACCESSCHECK);
				}
				if (changeSafetyPlan.equals("REMOVE"))
				{
					wo.setValue("SafetyPlanID", "", NOACCESSCHECK);
					wo.removeSafetyPlan();
				}
			}
		}
		else
		{
			// Every other case, including no job plan row or PM generation in progress, copies the
			// plan and applies the safety plan decision the same way.
			AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) ((AppService) wo.getMboServer()).getMXServer()
					.lookup("ASSETCATALOG");
			assetCatService.clearAssetAttrHash();

			wo.copyJobPlanToWorkPlan();

			assetCatService.clearAssetAttrHash();

			if (changeSafetyPlan.equals("CANCEL") & hadSafetyPlan)
			{
				return;
			}
			if (changeSafetyPlan.equals("NOCHANGE"))
			{
			}
			if (changeSafetyPlan.equals("CHANGE"))
			{
				wo.setValue("SafetyPlanID", newSafetyPlanID, NOACCESSCHECK);
			}
			if (changeSafetyPlan.equals("REMOVE"))
			{
				wo.setValue("SafetyPlanID", "", NOACCESSCHECK);
				wo.removeSafetyPlan();
			}
		}
		// An emptied job plan field on a work order with no children clears HASCHILDREN.
		if (getMboValue().getString().isEmpty() && wo.getChildren().isEmpty())
		{
			wo.setValue("HASCHILDREN", false, 11L);
		}

		jobPlanSet.close();
		
		if( ! this.mboValue.isNull() && this.mboValue.getMbo().isBasedOn("WORKORDER"))
		{
			// Dynamic plans make UNITSOFWORK editable and required and copy it from the plan.
			// Outside PM generation the plan is then recalculated, and warnings for the user's
			// connection are cleared afterwards.
			if (wo.getBoolean("JOBPLAN.DYNAMIC"))
			{
				wo.setFieldFlag("UNITSOFWORK", READONLY, false);
				wo.setFieldFlag("UNITSOFWORK", REQUIRED, true);
				wo.setValue("UNITSOFWORK", wo.getString("JOBPLAN.UNITSOFWORK"));
				
				boolean pmWorkOrderGen = MXServer.getBulletinBoard().isPosted("PM.GeneratingWork");
				if (!pmWorkOrderGen)
				{
					wo.calculateDynamicJobPlan();
					MXServer.getMXServer().clearWarnings(this.mboValue.getMbo().getThisMboSet().getUserInfo().getConnectionKey());
				}
			}
		}
		
	}

	/**
	 * Get the list of job plan that can be picked or validated. If the wo is a zombie, then return the active records.
	 */
	public MboSetRemote getList() throws MXException, RemoteException
	{
		// During record hover only the basic org, site and active filter applies.
		boolean isRecordHover = getMboValue().isRecordHover();
		Mbo mbo = this.getMboValue().getMbo();
		MboRemote ownermbo = mbo.getOwner();
		// A zombie record gets every active job plan, with no org or site limit.
		if (mbo.isZombie())
		{
			String theWhere = "status in (" + getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE") + " )";
			return mbo.getMboSet("$ActiveJobPlans", "JOBPLAN", theWhere);
		}

		// get the flags from the WO
		boolean jpassetsChecked = mbo.getBoolean("jpassets");
		boolean jpIncludeClasslessJPs = mbo.getBoolean("jpincludeclassless");
		String jpClasses = mbo.getString("jpclass");

		// When the owner is a work order, its filter flags replace the record's own.
		if (ownermbo != null && ownermbo.isBasedOn("WORKORDER"))
		{
			jpassetsChecked = ownermbo.getBoolean("jpassets");
			jpIncludeClasslessJPs = ownermbo.getBoolean("jpincludeclassless");
			jpClasses = ownermbo.getString("jpclass");
		}

		String activeWhere = "status in (" + getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE") + ")";
		String sActiveJPs = "((orgid=:orgid and siteid=:siteid) or (orgid=:orgid and siteid is null) or (orgid is null "
				+ "and siteid is null)) and " + activeWhere;

		setListCriteria(sActiveJPs);

		if (!isRecordHover)
		{
			String jpassetsplinkWhere = "";
			String combinedWheres = "";
			int bindCount = 0;

			String location = mbo.getString("location");
			String assetnum = mbo.getString("assetnum");
			String location_itemnum = "";
			String assetnum_itemnum = "";
			// Each entry is a value and a "table.column" that types it. Entry n-1 belongs to bind
			// :n, so entries are added in the same order as the binds.
			Vector<String[]> valAndAttrList = new Vector<String[]>();

			// Builds up to four OR'd conditions. For example, location L1 with no item and asset
			// A1 with item I1 gives "jpassetsplink.location=:1 or jpassetsplink.assetnum=:2 or
			// jpassetsplink.itemnum=:3".
			if (jpassetsChecked)
			{
				if (!location.equals(""))
				{
					location_itemnum = mbo.getString("location.itemnum");
					jpassetsplinkWhere += "jpassetsplink.location=:" + (++bindCount);

					String[] valAndAttrInfo =
					{ location, "locations.location" };
					valAndAttrList.add(valAndAttrInfo);

				}
				if (!assetnum.equals(""))
				{
					assetnum_itemnum = mbo.getString("asset.itemnum");
					if (!jpassetsplinkWhere.equals(""))
					{
						jpassetsplinkWhere += " or ";
					}
					jpassetsplinkWhere += "jpassetsplink.assetnum=:" + (++bindCount);

					String[] valAndAttrInfo =
					{ assetnum, "asset.assetnum" };
					valAndAttrList.add(valAndAttrInfo);

				}
				if (!location_itemnum.equals(""))
				{
					if (!jpassetsplinkWhere.equals(""))
					{
						jpassetsplinkWhere += " or ";
					}
					jpassetsplinkWhere += "jpassetsplink.itemnum=:" + (++bindCount);

					String[] valAndAttrInfo =
					{ location_itemnum, "item.itemnum" };
					valAndAttrList.add(valAndAttrInfo);
				}

				if (!assetnum_itemnum.equals(""))
				{
					if (!jpassetsplinkWhere.equals(""))
					{
						jpassetsplinkWhere += " or ";
					}
					jpassetsplinkWhere += "jpassetsplink.itemnum=:" + (++bindCount);

					String[] valAndAttrInfo =
					{ assetnum_itemnum, "item.itemnum" };
					valAndAttrList.add(valAndAttrInfo);
				}

				// With neither location nor asset there is nothing to match, so JPASSETS is turned
				// off on the record and on any owner.
				if (jpassetsplinkWhere.equals(""))
				{
					jpassetsChecked = false;

					mbo.setValue("JPASSETS", false, NOACCESSCHECK);
					if (ownermbo != null)
					{
						ownermbo.setValue("JPASSETS", false, NOACCESSCHECK);
					}

				}
				else
				{

					// Wraps the conditions in a subquery of job plan numbers linked to them,
					// joined only to active job plans.
					jpassetsplinkWhere = "jpnum in (select jpassetsplink.jpnum from jpassetsplink,jobplan where (" + jpassetsplinkWhere
							+ ") and jpassetsplink.jobplanid=jobplan.jobplanid and jobplan." + activeWhere + ")";

				}
			}

			combinedWheres = jpassetsplinkWhere;

			String jpClassWhere = "";
			// With a class set, only plans linked to that class, plus classless plans if included.
			// With no class and classless plans excluded, only plans that have any class. With no
			// class and classless included, no class filter at all.
			if (jpClasses != null && !jpClasses.equals(""))
			{
				jpClassWhere = " exists (select 1 from jobplanclass jpc where jpc.jobplanid=jobplan.jobplanid and woclass=:" + (++bindCount) + ")";
				String[] valAndAttrInfo =
				{ jpClasses, "workorder.woclass" };
				valAndAttrList.add(valAndAttrInfo);

				if (jpIncludeClasslessJPs)
				{
					jpClassWhere += " or jobplanid not in (select distinct jobplanid from jobplanclass)";
				}
			}
			else if (!jpIncludeClasslessJPs)
			{
				jpClassWhere = " exists (select 1 from jobplanclass where jobplanclass.JOBPLANID=jobplan.jobplanid)";
			}

			if (!combinedWheres.equals("") && !jpClassWhere.equals(""))
			{
				combinedWheres = "(" + combinedWheres + ") and (" + jpClassWhere + ")";
			}
			else if (combinedWheres.equals("") && !jpClassWhere.equals(""))
			{
				combinedWheres = jpClassWhere;
			}

			if (!combinedWheres.equals(""))
			{
				combinedWheres = "(" + sActiveJPs + ") and (" + combinedWheres + ")";
				if (bindCount > 0)
				{
					// SqlFormat fills each :n from its list entry, typed by the table and column
					// split at the dot; for example, "asset.assetnum" becomes table asset and
					// column assetnum.
					SqlFormat sqf = new SqlFormat(mbo, combinedWheres);
					int sz = valAndAttrList.size();
					for (int bind = 1; bind <= sz; bind++)
					{
						String[] valAndAttrInfo = valAndAttrList.get(bind - 1);
						String attrInfo = valAndAttrInfo[1];
						int dotLoc = attrInfo.indexOf(".");
						String tbName = attrInfo.substring(0, dotLoc);
						String colName = attrInfo.substring(dotLoc + 1, attrInfo.length());
						sqf.setObject(bind, tbName, colName, valAndAttrInfo[0]);
					}
					combinedWheres = sqf.format();
				}
				// Criteria are replaced only when a filter applies; otherwise the basic criteria
				// set above stay in place.
				setListCriteria(combinedWheres);
			}
		}
		return (super.getList());
	}


	/**
	 * With no current safety plan: CHANGE if a new id exists, else NOCHANGE. With one: a different
	 * non-empty id leads to a replacement question, and an empty id leads to a removal question.
	 * An equal id means NOCHANGE.
	 */
	public void determineSafetyPlanAction() throws MXException, RemoteException
	{
		WO wo = (WO) this.getMboValue().getMbo();
		hadSafetyPlan = wo.hasSafetyPlan();
		newSafetyPlanID = wo.getSafetyPlanID();
		if (!hadSafetyPlan)
		{
			if (!"".equals(newSafetyPlanID))
			{
				changeSafetyPlan = "CHANGE";
			}
			else
			{
				changeSafetyPlan = "NOCHANGE";
			}
		}
		else
		{
			boolean pmWOGenInProgress = MXServer.getBulletinBoard().isPosted("PM.GeneratingWork");
			if (!"".equals(newSafetyPlanID) && !newSafetyPlanID.equals(wo.getString("safetyplanid")))
			{

				UserInfo userInfo = wo.getUserInfo();
				// A new work order that already has a route counts as non-interactive, so no
				// question is asked and the plan is replaced.
				boolean woIsBeingCreatedByApplyRoute = wo.toBeAdded() && !wo.isNull("route");
				if (userInfo.isInteractive() && !(pmWOGenInProgress) && !(woIsBeingCreatedByApplyRoute) )
				{
					// A stored answer for this message id is returned on the retried call. Any
					// answer other than yes or no leaves changeSafetyPlan as it was, such as
					// CANCEL at the start.
					int userInput = MXApplicationYesNoCancelException.getUserInput("wojobplansafety_change", MXServer.getMXServer(), userInfo);
					switch (userInput)
					{
					case MXApplicationYesNoCancelException.NULL:
						// No answer yet: ask the user.
						throw new MXApplicationYesNoCancelException("wojobplansafety_change", "workorder", "JobPlanChangeSafety");
					case MXApplicationYesNoCancelException.YES:
						changeSafetyPlan = "CHANGE";
						break;
					case MXApplicationYesNoCancelException.NO:
						// Continue without change.
						changeSafetyPlan = "NOCHANGE";
						break;
					default:
						break;
					}

				}
				else
				{
					changeSafetyPlan = "CHANGE";  //Note, this assumes that the current safety plan is being overwritten with the new one.
				}
			}
			else if ("".equals(newSafetyPlanID) && !newSafetyPlanID.equals(wo.getString("safetyplanid")))
			{
				UserInfo userInfo = wo.getUserInfo();

				if (userInfo.isInteractive() && !(pmWOGenInProgress))
				{
					// The same prompt pattern for removal: yes removes the safety plan, no keeps
					// it.
					int userInput = MXApplicationYesNoCancelException.getUserInput("wojobplan_change_not_required", MXServer.getMXServer(), userInfo);
					switch (userInput)
					{
					case MXApplicationYesNoCancelException.NULL:
						// No answer yet: ask the user.
						throw new MXApplicationYesNoCancelException("wojobplan_change_not_required", "workorder", "JobPlanSafetyPlanNotRequired");
					case MXApplicationYesNoCancelException.YES:
						changeSafetyPlan = "REMOVE";
						break;
					case MXApplicationYesNoCancelException.NO:
						// Continue without change.
						changeSafetyPlan = "NOCHANGE";
						break;
					default:
						break;
					}
				}
				else
				{
					changeSafetyPlan = "NOCHANGE";  
				}
			}
			else
			{
				// The new job plan keeps the work order's safety plan: nothing to ask or change.
				changeSafetyPlan = "NOCHANGE";
			}
		}
	}
	
	/**
	 * Rejects a chosen plan whose non-null site or org differs from the work order's; a site-less
	 * plan of the same org passes. It then rejects a plan whose internal status is not ACTIVE.
	 * Only then does the parent copy the values.
	 */
	public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException {
		WO wo = (WO) this.getMboValue().getMbo();
		if (((!sourceMbo.isNull("siteid")) && (!sourceMbo.getString("siteid").equals(wo.getString("siteid")))) || ((!sourceMbo.isNull("orgid")) && (!sourceMbo.getString("orgid").equals(wo.getString("orgid")))))
		{
			String jpTitle = this.getMboValue().getColumnTitle();
			String jpnum = sourceMbo.getString("JPNUM");
			Object[] params = { jpTitle, jpnum };

		      throw new MXApplicationException("jobplan", "notvalidjp", params);
		}

		if (!getTranslator().toInternalString("JOBPLANSTATUS", sourceMbo.getString("status"), sourceMbo).equals("ACTIVE"))
		{
			Object[] params = { this.getMboValue().getColumnTitle(), sourceMbo.getString("jpnum") };

			throw new MXSystemException("jobplan", "notvalidjp", params);
		}
		else
		{
			super.setValueFromLookup(sourceMbo);
		}

	}


}
