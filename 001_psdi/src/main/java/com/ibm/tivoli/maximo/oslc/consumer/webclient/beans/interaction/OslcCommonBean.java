/*
 * Reacts when a user edits or looks up fields on an interaction record. Changing resourcetype
 * leads to discover(), and changing appname exports that application's presentation as UTF-8 XML
 * bytes into the data field and hands them to the record. Setting genapp to true needs an appname.
 * Lookup returns also leave a setvalue event in the session under "oauthevent".
 */
package com.ibm.tivoli.maximo.oslc.consumer.webclient.beans.interaction;

import com.ibm.tivoli.maximo.oslc.consumer.app.interaction.OslcInteractionGroupApps;
import com.ibm.tivoli.maximo.oslc.consumer.app.interaction.OslcInteractionRemote;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.LabelCache;
import psdi.webclient.system.controller.LabelCacheMgr;
import psdi.webclient.system.controller.PresentationLoader;
import psdi.webclient.system.controller.WebClientEvent;

public class OslcCommonBean extends DataBean{

	/**
	 * Holds the bytes from the last getPresentataion call, or null after a failed export; that
	 * null is still passed on to the record.
	 */
	private byte[] data = null;

	@Override
	public void setValueFromComponent(BoundComponentInstance changedComponent, WebClientEvent event, String newValue) throws MXException
	{
		try {
			String dataAttribute = changedComponent.getProperty("dataattribute");
			// Read before the super call stores the new value, so the later comparison only reacts
			// to a real change.
			String prevValue = getMbo().getString(dataAttribute);

			super.setValueFromComponent(changedComponent, event, newValue);

			// USAGE is cleared even when the new resourcetype is null, but discover() runs only
			// for a non-null value.
			if (dataAttribute.equals("resourcetype")){
				// Clear previously displayed usages
				getMbo().getMboSet("USAGE").clear();
				if (!getMbo().isNull(dataAttribute)){
					discover();
				}
			} else if (dataAttribute.equals("appname") && !getMbo().isNull(dataAttribute) && !getMbo().getString(dataAttribute).equals(prevValue)){ //Application Name may be null
				// Runs only for a non-null appname that differs from prevValue, so entering the
				// same name again does not export again.
				data = getPresentataion(getMbo().getString(dataAttribute));
				// An interaction record gets the bytes only when its genapp flag is set, while a
				// group-apps record always gets them with true.
				if (getMbo() instanceof OslcInteractionRemote) {
					if (getMbo().getBoolean("genapp")){
						((OslcInteractionRemote)getMbo()).setPresentataion(data);
					}
				} else if (getMbo() instanceof OslcInteractionGroupApps) {
					((OslcInteractionGroupApps)getMbo()).setPresentataion(data, true);
				}

			} else if (dataAttribute.equals("genapp") && newValue.equals("true")){
				// The value was already applied by the super call above, so this error for a
				// missing appname is raised after genapp is set; its message uses the appname
				// field title.
				if (getMbo().isNull("appname"))
				{
					String params[] = { getMbo().getMboValueInfoStatic("appname").getTitle() };
					throw new MXApplicationException("oslc", "missingrequired", params);
				}
				data = getPresentataion(getMbo().getString("appname"));
				((OslcInteractionRemote)getMbo()).setPresentataion(data);
			}
		} catch (RemoteException re)
		{
			handleRemoteException(re);
		}
	}

	@Override
	public int returnLookupValue(MboRemote lookupMbo) throws MXException
	{
		int ret = 0;
		BoundComponentInstance component = (BoundComponentInstance) getReturnComponent();
		String dataAttribute = component.getProperty("dataattribute");

		try
		{
			// The superclass applies the looked-up value first, so getMbo() already returns the
			// new value from here on.
			ret = super.returnLookupValue(lookupMbo);
			if (mboSetRemote != null && lookupMbo != null && getMbo() != null)
			{
				// The old value comes from the MboValue's previous value, because the new one is
				// already set.
				String prevValue = ((Mbo) getMbo()).getMboValue(dataAttribute).getPreviousValue().asString();
				// Keep the looked-up value in the session as a setvalue event for the OAuth handling.
				WebClientEvent oauthEvent = new WebClientEvent("setvalue",component.getId(),getMbo().getString(dataAttribute),clientSession);
				// Each lookup return replaces any earlier "oauthevent" attribute in the session.
				clientSession.setAttribute("oauthevent",oauthEvent);
				// Unlike setValueFromComponent, the USAGE set is not cleared here, and discover()
				// needs a changed resourcetype.
				if (dataAttribute.equals("resourcetype") && !getMbo().getString(dataAttribute).equals(prevValue))
				{
					discover();
				} else if (dataAttribute.equals("appname") && !getMbo().isNull(dataAttribute) && !getMbo().getString(dataAttribute).equals(prevValue)){ //Application Name may be null

					data = getPresentataion(getMbo().getString(dataAttribute));

					if (getMbo() instanceof OslcInteractionRemote) {
						if (getMbo().getBoolean("genapp")){
							((OslcInteractionRemote)getMbo()).setPresentataion(data);
						}
					} else if (getMbo() instanceof OslcInteractionGroupApps) {
						((OslcInteractionGroupApps)getMbo()).setPresentataion(data, true);
					}
				}
			}
		} catch (RemoteException re)
		{
			handleRemoteException(re);
		}
		return ret;
	}

	@Override
	public int returnLookupValue(String lookupValue) throws MXException
	{
		int ret = 0;
		BoundComponentInstance component = (BoundComponentInstance) getReturnComponent();
		String dataAttribute = component.getProperty("dataattribute");

		try
		{
			// Same flow as the MboRemote overload, but it is keyed on a non-null lookup string.
			ret = super.returnLookupValue(lookupValue);
			if (mboSetRemote != null && lookupValue != null && getMbo() != null)
			{
				String prevValue = ((Mbo) getMbo()).getMboValue(dataAttribute).getPreviousValue().asString();
				// Keep the looked-up value in the session as a setvalue event for the OAuth handling.
				WebClientEvent oauthEvent = new WebClientEvent("setvalue",component.getId(),getMbo().getString(dataAttribute),clientSession);
				clientSession.setAttribute("oauthevent",oauthEvent);
				if (dataAttribute.equals("resourcetype") && !getMbo().getString(dataAttribute).equals(prevValue))
				{
					discover();
				} else if (dataAttribute.equals("appname") && !getMbo().isNull(dataAttribute) && !getMbo().getString(dataAttribute).equals(prevValue)){ //Application Name may be null
					data = getPresentataion(getMbo().getString(dataAttribute));

					if (getMbo() instanceof OslcInteractionRemote) {
						if (getMbo().getBoolean("genapp")){
							((OslcInteractionRemote)getMbo()).setPresentataion(data);
						}
					} else if (getMbo() instanceof OslcInteractionGroupApps) {
						((OslcInteractionGroupApps)getMbo()).setPresentataion(data, true);
					}
				}
			}
		} catch (RemoteException re)
		{
			handleRemoteException(re);
		}
		return ret;
	}

	/**
	 * Does no work and returns 1; a subclass can override it to do the discovery.
	 */
	public int discover() throws MXException, RemoteException{
		return 1;
	}

	/**
	 * Exports the application's presentation XML and formats it with that application's label
	 * cache. A RemoteException goes to handleRemoteException, and any other failure marks the app
	 * and shows a message; both failure paths return null.
	 */
	public byte[] getPresentataion(String appName) throws MXException {
		PrintWriter writer = null;
		try {
			PresentationLoader present = new PresentationLoader();
			LabelCache appLabelCache = LabelCacheMgr.getAppLabelCache(appName, app.getWebClientSession());
			String xml = present.exportXML(app.getWebClientSession(), appName);

			// Write the formatted presentation XML as UTF-8 bytes
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			writer = new PrintWriter(new OutputStreamWriter(bo,"UTF-8"));
			// The XML declaration is written first, so the bytes always begin with it, ahead of
			// the formatted XML.
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			present.writeFormattedXML(writer, xml, appLabelCache);
			// The OutputStreamWriter buffers, so without this flush the byte array could miss the
			// tail of the XML.
			writer.flush();
			writer.close();
			return bo.toByteArray();
		} catch (RemoteException re)
		{
			handleRemoteException(re);
		} catch (Exception e)
		{
			// Sets "errored" to "1" on the app before the system message box is shown.
			app.put("errored","1");
			Object params[] = {};
			clientSession.showMessageBox(clientSession.getCurrentEvent(),"system", "major", params);
		}
		return null;
	}

	/**
	 * Imports the given presentation XML through the PresentationLoader.
	 * @param presentationXML
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void importXML(String presentationXML) throws MXException, RemoteException {
		PresentationLoader loader = new PresentationLoader();
		try {
			loader.importApp(clientSession, presentationXML);
		} catch (Exception e) {
			// The parse failure is reported with the loader's app ID and not rethrown, so the
			// caller goes on as if the import had finished.
			Object params[] = {loader.getAppID()};
			clientSession.showMessageBox(clientSession.getCurrentEvent(),"designer", "cannotparsefile", params);
		}
	}
}
