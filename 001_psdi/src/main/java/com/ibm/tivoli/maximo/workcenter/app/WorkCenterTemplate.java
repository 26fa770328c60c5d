/*
 * A business object for a work center template, recording which options of each application the
 * template grants. applyTemplate fills the templateAuth map (application to option names) through
 * loadtemplate. It then switches on matching options in the owner's SIGOMAIN and SIGOOTHER sets
 * and in those of each OSUSED record, saves, and applies the linked templates of related work
 * centers in turn. The other methods guard the records: predefined templates cannot be renamed or
 * deleted, a default must exist, and duplicates carry their authorization rows along.
 */
package com.ibm.tivoli.maximo.workcenter.app;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.app.signature.MaxGroup;
import psdi.dm.util.DMUtil;
import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WorkCenterTemplate extends Mbo {

	/**
	 * Cache from application name to authorized option names; null until loadtemplate runs, and
	 * setAuthorized depends on it being loaded first.
	 */
	Map<String, Set<String>> templateAuth = null;

	public WorkCenterTemplate(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}
	
	@Override
	public void init() throws MXException {
		super.init();
		try {
			// Existing templates that are not user-defined keep their name and description fixed;
			// new records stay editable.
			if ((!toBeAdded()) && (!getBoolean("userdefined"))) {
				setFieldFlag("template", READONLY, true);
				setFieldFlag("description", READONLY, true);
			}
		}
		catch (Exception ex) {
			MicUtil.INTEGRATIONLOGGER.error(ex.getMessage(), ex);
			throw new MXApplicationException("iface",
					"cannot_initialise_structure");
		}
	}

	public void add() throws MXException, RemoteException {
		MboRemote owner = getOwner();
		// When created under an application record, the new template belongs to that application's
		// work center.
		if (owner != null && owner.getName().equals("MAXAPPS")) {
			setValue("workcenter", owner.getString("app"), 11L);
		}
	}
	
	public void applyTemplate() throws MXException, RemoteException {
		if (isNull("template") || getOwner() == null)
			return;
		// Authorizations are only applied when the owner's owner is a saved MaxGroup.
		MboRemote owner = getOwner().getOwner();
		if (owner != null && owner instanceof MaxGroup
				&& !owner.toBeAdded()) {
			// Loading with null pulls rows for every application of this template and work center,
			// not just one.
			templateAuth = loadtemplate(null);
			setAuthorized(getOwner().getMboSet("SIGOMAIN"), getString("workcenter"));
			setAuthorized(getOwner().getMboSet("SIGOOTHER"), getString("workcenter"));
			MboSetRemote osSet = getOwner().getMboSet("OSUSED");
			if (!osSet.isEmpty()) {
				int xx = 0;
				MboRemote os = null;
				for (xx = 0; (os = osSet.getMbo(xx)) != null; xx++) {
					setAuthorized(os.getMboSet("SIGOMAIN"), os.getString("intobjectname"));
					setAuthorized(os.getMboSet("SIGOOTHER"), os.getString("intobjectname"));
				}
			}
		}
		// The save happens before related work centers are processed, and applyTemplate on each
		// related template runs its own related-template pass in turn.
		owner.getThisMboSet().save();
		processRelatedWorkCenters(getOwner().getThisMboSet());
	}

	/**
	 * Grants options only: an option becomes authorized when it is currently off and its name is
	 * in the template's set for appName. Options already on are never turned off, and a missing or
	 * empty set leaves the option set untouched.
	 */
	private void setAuthorized(MboSetRemote optionSet, String appName) throws MXException,
			RemoteException {
		if (!optionSet.isEmpty()) {
			Set<String> authSet = templateAuth.get(appName);
			if (authSet == null || authSet.isEmpty()) {
				return;
			}
			int xx = 0;
			MboRemote option = null;
			for (xx = 0; (option = optionSet.getMbo(xx)) != null; xx++) {
				if ((!option.getBoolean("authorized")) && authSet.contains(option.getString("optionname"))) {
					option.setValue("authorized", true, NOACCESSCHECK);
				}

			}
		}
	}

	/**
	 * Replaces the cached map with a fresh one built from WCTEMPLATEAUTH rows for this template
	 * and work center, narrowed to one app when appName is given. Rows (A, X), (A, Y), (B, X) give
	 * {A: {X, Y}, B: {X}}, and repeated rows collapse in the HashSet.
	 */
	public Map<String, Set<String>> loadtemplate(String appName) throws MXException, RemoteException {
		templateAuth = new HashMap<String, Set<String>>();
		MboSetRemote authSet = getMboServer().getMboSet("WCTEMPLATEAUTH", getUserInfo());
		if (appName == null) {
			SqlFormat sqf1 = new SqlFormat (getUserInfo(), "template = :1 and workcenter= :2");
			sqf1.setObject (1, "WCTEMPLATEAUTH", "TEMPLATE", getString("template"));
			sqf1.setObject (2, "WCTEMPLATEAUTH", "WORKCENTER", getString("workcenter"));
			authSet.setWhere(sqf1.format());
		} else {
			SqlFormat sqf1 = new SqlFormat (getUserInfo(), "app = :1 and template = :2  and workcenter= :3");
			sqf1.setObject (1, "WCTEMPLATEAUTH", "APP", appName);
			sqf1.setObject (2, "WCTEMPLATEAUTH", "TEMPLATE", getString("template"));
			sqf1.setObject (3, "WCTEMPLATEAUTH", "WORKCENTER", getString("workcenter"));
			authSet.setWhere(sqf1.format());
		}
		
		if (!authSet.isEmpty()) {
			int xx = 0;
			MboRemote test = null;
			for (xx = 0; (test = authSet.getMbo(xx)) != null; xx++) {
				Set<String> templateAppAuth = templateAuth.get(test.getString("app"));
				if (templateAppAuth == null) {
					templateAppAuth = new HashSet<String>();
					templateAuth.put(test.getString("app"), templateAppAuth);
				}
				templateAppAuth.add(test.getString("optionname"));
			}
		}

		return templateAuth;
	}

	public void canDelete() throws MXException, RemoteException {
		super.canDelete();
		// Only user-defined, non-default templates may be deleted.
		if (!getBoolean("userdefined") || getBoolean("isdefault")) {
			throw new MXApplicationException("signature", "cannotdeletetemplate");
		}
	}
	
	/**
	 * For each related-template row, finds the first record in appSet whose app equals
	 * relworkcenter, opens its templates filtered to that work center and the related template
	 * name, and applies and saves the first hit. The break stops the scan after the first matching
	 * app, whether or not a template was found.
	 */
	private void processRelatedWorkCenters(MboSetRemote appSet) throws MXException, RemoteException {
		MboSetRemote relatedTemplates = getMboSet("WCRELATEDTEMPLATE");
		int xx = 0;
		MboRemote rel = null;
		for (xx=0; (rel=relatedTemplates.getMbo(xx))!=null; xx++) {
			MboRemote relApp = null;
			int zz=0;
			while ((relApp=appSet.getMbo(zz)) != null) {
				if (relApp.getString("app").equals(rel.getString("relworkcenter"))) {
					MboSetRemote relTemplateSet = relApp.getMboSet("WORKCENTERTEMPLATE");
					SqlFormat sqf1;
					sqf1 = new SqlFormat(getUserInfo(), "workcenter = :1 and template = :2");
					sqf1.setObject(1, "WORKCENTERTEMPLATE", "WORKCENTER", rel.getString("relworkcenter"));
					sqf1.setObject(2, "WORKCENTERTEMPLATE", "TEMPLATE", rel.getString("reltemplate"));
					relTemplateSet.setWhere(sqf1.format());
					MboRemote relTemplate=relTemplateSet.moveFirst();
					if (relTemplate!=null) {
						((WorkCenterTemplate)relTemplate).applyTemplate();
						relTemplateSet.save();
					}
					break;
				}
				zz++;
			}
		}
	}
	
	public void appValidate() throws MXException, RemoteException {
		MboRemote appMbo = getDefaultMbo();
		// Validation passes when this record is the default or another record in the set is; the
		// check is skipped inside a transaction where DMUtil.inMEATransaction() is true.
		if (!getBoolean("isdefault") && (appMbo == null) && !DMUtil.inMEATransaction()) {
			throw new MXApplicationException("signature", "onedefaultrequired");
		}
	}
	
	/**
	 * Walks the set by index until getMbo returns null, skipping this record, so a set holding
	 * only this record returns null.
	 */
	public MboRemote getDefaultMbo() throws MXException, RemoteException {
		int j = 0;
		while (true) {
			MboRemote searchMbo = getThisMboSet().getMbo(j);
			if (searchMbo == null) {
				return null;
			}
			if (searchMbo != this && searchMbo.getBoolean("isdefault")) {
				return searchMbo;
			}
			j++;
		}
	}
	
	public MboRemote duplicate() throws MXException, RemoteException{
		// copy() leaves TEMPLATE and USERDEFINED uncopied (see skipCopyField), so they are set
		// here from the newtemplate and newdescription fields. The copy is always user-defined and
		// never the default.
		MboRemote newTemplate = copy();
		newTemplate.setValue("template", getString("newtemplate"), NOACCESSCHECK);
		newTemplate.setValue("description", getString("newdescription"), NOACCESSCHECK);
		newTemplate.setValue("userdefined", true, NOACCESSCHECK);
		newTemplate.setValue("isdefault", false, NOACCESSCHECK);
		// The source record's entry fields are cleared so the next duplicate starts empty.
		setValueNull("newtemplate");
		setValueNull("newdescription");
		
		try {
			MboSetRemote templateOptionSetRemote = getMboSet("WCTEMPLATEAUTH");
			if(!templateOptionSetRemote.isEmpty()) {
				MboSetRemote newTemplateOptionSet = newTemplate.getMboSet("WCTEMPLATEAUTH");
				templateOptionSetRemote.copy(newTemplateOptionSet);
			}
		}
		catch (MXException mxException) {
			getThisMboSet().deleteAndRemove();
			throw mxException;
		}
		catch (RemoteException remoteException) {
			getThisMboSet().deleteAndRemove();
			throw remoteException;
		}
		return newTemplate;
	}
	
	public void delete(long accessModifier) throws MXException, RemoteException {
		try {
			// The record is removed before its authorization rows. If either step fails with an
			// MXException, the record is undeleted and the error is rethrown.
			super.delete(accessModifier);
			getMboSet("WCTEMPLATEAUTH").deleteAll(accessModifier);
		}
		catch (MXException mxException) {

			MicUtil.INTEGRATIONLOGGER.error(mxException.getMessage(),
					mxException);
			super.undelete();
			throw mxException;
		}
	}

	/**
	 * Field names excluded from copy(), matched exactly through List.contains against the value's
	 * name.
	 */
	private static List<String> skipFieldCopy = new ArrayList<String>();
	
	static {
		skipFieldCopy.add("TEMPLATE");
		skipFieldCopy.add("USERDEFINED");
	}
	
	protected boolean skipCopyField(MboValueInfo mvi) throws MXException,
			RemoteException {
		if (WorkCenterTemplate.skipFieldCopy.contains(mvi.getName()))
			return true;
		return false;
	}
}
