/*
 * Supplies the pick list and validation for an object-name attribute on scheduler property map
 * records. The constructor binds the value to a MAXOBJECT row. getList narrows the choices
 * according to the relationship that fetched the current record. validate rejects a property name,
 * scheduler object and object name combination that already exists, then hands the
 * attribute-mapping duplicate check to the record itself.
 */
package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldSKDPropertyMapObjectName extends MAXTableDomain {

	public FldSKDPropertyMapObjectName(MboValue mbv) throws MXException {
		super(mbv);
		// Using the attribute name actually bound here lets the same class serve any attribute it
		// is attached to.
		String thisAttrName = getMboValue().getAttributeName();;
		setRelationship("MAXOBJECT","OBJECTNAME = :" +thisAttrName);
	}

	public MboSetRemote getList() throws MXException, RemoteException{
		MboValue Mbv = getMboValue();
		MboRemote thisMbo = Mbv.getMbo();
		
		// The relationship name decides the filter; when none of the three names match, no
		// criteria is set here.
		if (thisMbo.getThisMboSet().getRelationName().equalsIgnoreCase("SKDACTPROPERTYMAP")){
			boolean isGraphicalWorkWeek=false;
			if (thisMbo.getOwner()!=null && thisMbo.getOwner().getOwner()!=null) {
				// The project sits three owners above the record; only the first two levels are
				// null-checked before the third getOwner call.
				MboRemote skdProject = thisMbo.getOwner().getOwner().getOwner();
				if (skdProject!=null)
					isGraphicalWorkWeek = skdProject.getString("USEWITH").equalsIgnoreCase("GWORKASSIGN");
			}

			String actwhereClause = "objectname in (select objectname from skdobject where  skdobjectname='SKDACTIVITY')";
			// A project with USEWITH of GWORKASSIGN limits the list to the single object
			// WMASSIGNMENT instead of every object registered for SKDACTIVITY.
			if (isGraphicalWorkWeek) {
				actwhereClause = "objectname = 'WMASSIGNMENT'";
			}
			setListCriteria(actwhereClause);
		} else if (thisMbo.getThisMboSet().getRelationName().equalsIgnoreCase("SKDRESPROPERTYMAP")){
			String reswhereClause = "objectname  in (select objectname from skdobject where  skdobjectname='SKDRESOURCE')";
			setListCriteria(reswhereClause);
		} else if (thisMbo.getThisMboSet().getRelationName().equalsIgnoreCase("FWMRESPROPERTYMAP")){
			String reswhereClause = "objectname  in (select objectname from skdobject where  skdobjectname='FWMRESOURCE')";
			setListCriteria(reswhereClause);
		}

		return super.getList();
	}

	/**
	 * validate:
	 * 
	 * To validate the created object map. A property map with the same propertyname,
	 * skdobjectname and objectname must not already exist, and the SKD attribute
	 * mapping must not be duplicated.
	 */
	public void validate() throws MXException, RemoteException {

		//primtive value if null - return from here 
		if (getMboValue().isNull()) {
			// An empty value has nothing to collide with, so both duplicate checks are skipped.
			return;
		}

		Mbo thisSKDPropMap = getMboValue().getMbo();

		SqlFormat sqlformat = new SqlFormat(thisSKDPropMap.getUserInfo(), "propertyname=:1 and skdobjectname=:2 and objectname=:3");
		sqlformat.setObject(1, "SKDPROPERTYMAP", "propertyname", thisSKDPropMap.getString("propertyname"));
		sqlformat.setObject(2, "SKDPROPERTYMAP", "skdobjectname", thisSKDPropMap.getString("skdobjectname"));
		sqlformat.setObject(3, "SKDPROPERTYMAP", "objectname", thisSKDPropMap.getString("objectname"));

		// The three values are bound through SqlFormat rather than concatenated, so their
		// formatting follows each attribute's definition.
		MboSetRemote skdPropertyMapSet = thisSKDPropMap.getMboSet("$skdpropertymap", "SKDPROPERTYMAP", sqlformat.format());
		if (!skdPropertyMapSet.isEmpty()) {
			String params[] = {thisSKDPropMap.getString("propertyname"), thisSKDPropMap.getString("objectname")};

			if (BidiUtils.isBidiEnabled()) {
				params[0] = BidiUtils.buildAndPush(thisSKDPropMap.getName(), "propertyname", params[0], thisSKDPropMap.getUserInfo().getLangCode());
			}

			// Only the property name parameter depends on bidi being enabled; the object name goes
			// through buildAndPush in every case.
			params[1] = BidiUtils.buildAndPush(thisSKDPropMap.getName(), "objectname", params[1], thisSKDPropMap.getUserInfo().getLangCode());
			throw new MXApplicationException("scheduler", "propobjskdobjdupe", params);
		}
		//now add validation for SKDObjectName, SKDAttributeName = objectname, skdobjectname,atrib
		//if all the objects are populated
		if (!thisSKDPropMap.isNull("objectname")&&!thisSKDPropMap.isNull("skdobjectname")&&!thisSKDPropMap.isNull("skdattributename")) {
			String objectname = thisSKDPropMap.getString("objectname")	;
			String skdobjectname = thisSKDPropMap.getString("skdobjectname");
			String skdattributename = thisSKDPropMap.getString("skdattributename");
			SKDPropertyMap skdPropertyMap = (SKDPropertyMap) getMboValue().getMbo();
			skdPropertyMap.checkSKDAttrDuplicates(objectname, skdobjectname, skdattributename);
		}

	}

}
