package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import psdi.app.person.Person;
import psdi.app.site.FldOrganizationID;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * When user make a change to OrgID field, a warning message 
 *  is displayed the forces user to reselect the SITEID value
 */
public class FldServiceAddressOrgID extends FldOrganizationID
{
	public FldServiceAddressOrgID(MboValue mbv) throws MXException
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException 
	{
		super.action();
		// Non-interactive changes on a person get no notice
		if (getMboValue().getMbo().getUserInfo().isInteractive() || !(getMboValue().getMbo() instanceof Person)) 
		{
			if(getMboValue().isModified()) 
			{
				MboRemote mbo = getMboValue().getMbo();
				mbo.getThisMboSet().addWarning(new MXApplicationException("srvad", "orgidchangenotice"));
				
				// Whether STREETADDRESS is read-only depends on the SRVAD service's rule for this
				// record, so it is recomputed on every org change.
				ServiceAddressServiceRemote serv = (ServiceAddressServiceRemote) MXServer.getMXServer().lookupLocal("SRVAD");
				if (serv.isAddressDetailRequired(getMboValue().getMbo())) {
					mbo.setFieldFlag("STREETADDRESS", READONLY, true);
				} else {
					mbo.setFieldFlag("STREETADDRESS", READONLY, false);
				}
				
				// Runs after the address flag is set; SITEID is cleared so the user must pick a
				// site that belongs to the new organization.
				mbo.setValueNull("SITEID", NOACCESSCHECK);
			}
		}
	}
}
