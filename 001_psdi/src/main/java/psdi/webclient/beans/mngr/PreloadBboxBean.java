/*
 * Copies the map extent the user last viewed into a map preload site and manages that site's
 * offline package. execute reads a JSON location saved in the HTTP session and writes its bounding
 * box, spatial reference and zoom onto the parent bean's current record. It then asks that record
 * to update its offline area before default processing runs. createOfflinePackage and
 * downloadOfflinePackage both act on the first OSLCOFFLINEAREA record of the current row. The
 * getMbo override keeps the two matching buttons enabled or disabled from that record's state.
 */
package psdi.webclient.beans.mngr;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MAFMapPreloadCFG;
import com.ibm.tivoli.maximo.map.mapman.app.SpatialMapConfServiceRemote;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;

public class PreloadBboxBean extends DataBean 
{
	public int execute() throws MXException, RemoteException
	{
		// Retrieve current bbox from map location in session
		HttpSession session = this.clientSession.getRequest().getSession();
		// The session attribute "mxmap" is cast to a Map, and its "lastUserLocation" entry holds
		// the location as a JSON string.
		String location = (String)((Map)session.getAttribute("mxmap")).get("lastUserLocation");
		try {
			// A parse failure surfaces as an IOException, which the catch below rethrows as an
			// MXSystemException.
			JSONObject locationJson = JSONObject.parse(location);
			// The parent bean's current record is the map site that receives every value set
			// below.
			DataBean mapSite = getParent();
			
			// Update bbox and zoom level in current map site
			Double xmin = Double.parseDouble(locationJson.get("xmin").toString());
			Double xmax = Double.parseDouble(locationJson.get("xmax").toString());
			Double ymin = Double.parseDouble(locationJson.get("ymin").toString());
			Double ymax = Double.parseDouble(locationJson.get("ymax").toString());
			String spatialReference = locationJson.get("spatialReference").toString();
			// The level is cast straight to Long, so the JSON must carry it as a whole number.
			Long zoomLevel = (Long)(locationJson.get("level"));
			if(xmin == null ||xmax == null || ymin == null || ymax == null) {
				throw new MXSystemException("plussmapmanager", "novalueretrieved");
			}
			// Coordinates are formatted with the user's locale before being set, and NOACTION
			// keeps field actions from running on these writes.
			mapSite.setValue(
				"XMIN",
				MXFormat.doubleToString(xmin, clientSession.getUserInfo().getLocale())
				, MboConstants.NOACTION);
			mapSite.setValue("XMAX",
				MXFormat.doubleToString(xmax, clientSession.getUserInfo().getLocale())
				, MboConstants.NOACTION);
			mapSite.setValue("YMIN",
				MXFormat.doubleToString(ymin, clientSession.getUserInfo().getLocale())
				, MboConstants.NOACTION);
			mapSite.setValue("YMAX",
				MXFormat.doubleToString(ymax, clientSession.getUserInfo().getLocale())
				, MboConstants.NOACTION);
			mapSite.setValue("SPATIALREFERENCE",
				spatialReference);
			// The single zoom level from the location is written to both INITIALZOOM and
			// FINALZOOM.
			mapSite.setValue("INITIALZOOM",
				MXFormat.longToString(zoomLevel, clientSession.getUserInfo().getLocale()));
			mapSite.setValue("FINALZOOM",
				MXFormat.longToString(zoomLevel, clientSession.getUserInfo().getLocale()));
			
			((MAFMapPreloadCFG)mapSite.getMbo()).updateOfflineArea();
			
		} catch(IOException e) {
			// Parse errors are wrapped as a generic system error, with the original exception kept
			// as the cause.
			throw new MXSystemException("system", "unknownerror", e);
		}
		
		// Process default behavior
		return super.execute();
	}
	
	/**
	 * Passes the first offline area of the current row to the PLUSSGIS service, which builds its
	 * package.
	 */
	public int createOfflinePackage() throws MXException, RemoteException
	{
		MboRemote preloadArea = getMbo(this.getCurrentRow());
		MboSetRemote offlineAreas = preloadArea.getMboSet("OSLCOFFLINEAREA");
		// If there is no offline area, nothing is created and the event still continues.
		if(offlineAreas != null && offlineAreas.count() > 0) {
			MboRemote offlineArea = offlineAreas.getMbo(0);
			SpatialMapConfServiceRemote svc = (SpatialMapConfServiceRemote)MXServer.getMXServer().lookup("PLUSSGIS");
			// If the service lookup returns null, the call is skipped silently.
			if(svc != null) {
				svc.createOfflinePackage(offlineArea);
			}	
		}
		
		return EVENT_CONTINUE;
	}
	
	public int downloadOfflinePackage() throws MXException, RemoteException
	{
		MboRemote preloadArea = getMbo(this.getCurrentRow());
		MboSetRemote offlineAreas = preloadArea.getMboSet("OSLCOFFLINEAREA");
		if(offlineAreas != null && offlineAreas.count() > 0) {
			MboRemote offlineArea = offlineAreas.getMbo(0);
			Long offlineAreaUID = offlineArea.getLong("offlineareauid");
			// For example, a context path "/maximo" and uid 42 give
			// "/maximo/oslc/plussofflinepackage?offlineAreaId=42".
			String downloadOfflinePackageURL = this.clientSession.getContextPath() + "/oslc/plussofflinepackage?offlineAreaId=" + offlineAreaUID;
			this.clientSession.getCurrentApp().openURL(downloadOfflinePackageURL, true);
		}
		
		return EVENT_CONTINUE;
	}
	
	/**
	 * Each row fetch also refreshes the disabled state of the create and download buttons.
	 */
	public synchronized MboRemote getMbo(int row)
			throws MXException, RemoteException
    {
        MboRemote mbo = super.getMbo(row);
        if(mbo != null) {
        	Boolean hasOfflineReplicas = mbo.getDouble("packagesize") > 0d;
        	Boolean isPackageProcessing = mbo.getBoolean("OSLCOFFLINEAREA.packageprocessing");
        	Boolean isPackageReady = mbo.getBoolean("OSLCOFFLINEAREA.packageready");
        	// For example, packagesize 5, not processing and not ready enables create but keeps
        	// download disabled; packagesize 0 disables both.
        	Boolean isCreationPackageDisabled = isPackageProcessing || !hasOfflineReplicas;
        	Boolean isDownloadPackageDisabled = isCreationPackageDisabled || !isPackageReady;
        	// The control property takes the text "true" or "false".
        	this.clientSession.getControlInstance("map_sites_table_Preload_tabledetails_buttons_create_offline_package").setProperty("disabled", isCreationPackageDisabled.toString());
        	this.clientSession.getControlInstance("map_sites_table_Preload_tabledetails_buttons_download_offline_package").setProperty("disabled", isDownloadPackageDisabled.toString());
        	
        }
        return mbo;
    }
}
