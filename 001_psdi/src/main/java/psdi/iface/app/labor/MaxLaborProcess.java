/*
 * Inbound processing for labor (PERSON) records, built on the StatefulMicSetIn hooks and the
 * inherited struc (incoming structure) and mbo (current record) fields. createMboSet reuses an
 * existing PERSON set under a parent record, first copying a differing PERSONID from the structure
 * onto the parent. checkBusinessRules returns 6 when a PERSON row already exists for the owner's
 * or the incoming PERSONID, and 1 otherwise. setAdditionalData fills a missing ORGID on
 * LABORCRAFTRATE rows from the owning record.
 */
package psdi.iface.app.labor;

import java.rmi.RemoteException;

import psdi.app.person.PersonSet;
import psdi.iface.mic.StatefulMicSetIn;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Processing for the Labor (PERSON) MIC Inbound process.
 */
public class MaxLaborProcess extends StatefulMicSetIn
{

	public MaxLaborProcess() throws MXException, RemoteException
	{
		super();
	}

	@Override
	public void setAdditionalData(MboSetRemote mboSet, String tablename) throws MXException, RemoteException
	{
		// ORGID is copied from the owner of the current record's set only when it is null, so a
		// value sent in the structure is kept.
		if (tablename.equals("LABORCRAFTRATE") && mbo.isNull("ORGID"))
		{
			mbo.setValue("orgid", mbo.getThisMboSet().getOwner().getString("orgid"), 38L);
		}
	}

	@Override
	public MboSetRemote createMboSet(boolean detailAsSet, MboRemote parentMbo, MosDetailInfo mosDetInfo, String tableName) throws MXException, RemoteException
	{
		//looking for an existing PERSON Mbo for the parentMbo's PERSONID
        if(parentMbo != null && tableName.equalsIgnoreCase("PERSON") && !detailAsSet)
        {
        	// The lookup runs only for a PERSON child of a parent record that is not processed as
        	// a set.
        	SqlFormat sqf = new SqlFormat("personid=:1");
        	// update personid if supplied in the structure and different
        	if (!struc.isCurrentDataNull("PERSONID") && !parentMbo.getString("PERSONID").equalsIgnoreCase(struc.getCurrentData("PERSONID")))
        		parentMbo.setValue("PERSONID", struc.getCurrentData("PERSONID"));
        	// The bound value is read after the possible update above, so the search uses the
        	// incoming PERSONID when one was given.
        	sqf.setObject(1, "PERSON", "PERSONID", parentMbo.getString("PERSONID"));
        	// The set name is built from the person id, so each id gets its own named set on the
        	// parent.
        	PersonSet set = (PersonSet) parentMbo.getMboSet("$_"+parentMbo.getString("PERSONID"), "PERSON", sqf.format());
        	// find in parents mboSet hierarchy.
        	if (set.count() > 0)
        		return set;
        }
        //evaluate create regularly
		MboSetRemote mboSetRemote = super.createMboSet(detailAsSet, parentMbo, mosDetInfo, tableName);
		// With no parent, another table, set processing or no matching person, creation falls
		// through to the standard logic.
		return mboSetRemote;
	}

	@Override
	public int checkBusinessRules(MboSetRemote mboSet, String tablename) throws MXException, RemoteException
	{
		INTEGRATIONLOGGER.debug("Entering checkBusinessRules " + tablename);
		super.checkBusinessRules(mboSet, tablename);
		
		// The check needs a PERSON set whose first record has an owner, and it runs after the
		// superclass checks, whose result is discarded.
		if (tablename.equals("PERSON") && mboSet != null &&  mboSet.getMbo(0) != null && mboSet.getMbo(0).getOwner() != null)
		{
			SqlFormat sqf = new SqlFormat("personid=:1");
    		sqf.setObject(1, "PERSON", "PERSONID", mboSet.getMbo(0).getOwner().getString("PERSONID"));
    		PersonSet set = (PersonSet) ((MboSet) mboSet).getSharedMboSet("PERSON", sqf.format());
    		// A person already stored under the owner's PERSONID ends the check with 6 before the
    		// structure is consulted.
    		if (set.count() > 0)
    			return 6;
    		else if (!struc.isCurrentDataNull("PERSONID"))
    		{
    			// The same SqlFormat is rebound to the incoming PERSONID, so the second lookup
    			// runs only when the structure supplies one.
    			sqf.setObject(1, "PERSON", "PERSONID", struc.getCurrentData("PERSONID"));
        		set = (PersonSet) ((MboSet) mboSet).getSharedMboSet("PERSON", sqf.format());
        		if (set.count() > 0)
        			return 6;
    		}
		}
		INTEGRATIONLOGGER.debug("Leaving checkBusinessRules " + tablename);
		// 1 is also returned for every table other than PERSON.
		return 1;
	}
}
