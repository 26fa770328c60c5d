/*
 * Sets the INITIALX and INITIALY fields of the current record to the center of a map service's
 * initial extent. openmapSelectLocation takes the URL from the parent's openmapurl attribute,
 * fetches it by GET, cleans the response and parses it as JSON, averages the extent bounds, and
 * writes the results in the session locale's number format. It then returns the bean's normal
 * execute result.
 */
package com.ibm.tivoli.maximo.map.mapman.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.helper.JSONStream;
import com.ibm.tivoli.maximo.map.helper.MapUtilCore;

import java.io.IOException;
import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

public class MapSitesTableDataBean extends DataBean {

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.map");

	public MapSitesTableDataBean(){}

    @Override
    public void setupBean(WebClientSession wcs) {
    	super.setupBean(wcs);
    }

	public int openmapSelectLocation() throws MXException, RemoteException{
		
		String openMapUrl = this.getParent().getString("openmapurl");

        try {
			JSONObject jsonResponse = JSONObject.parse(JSONStream.clean4Json4J(MapUtilCore.getContentFromURLbyGET(openMapUrl, null)));
			// The initialExtent value is turned back into text and parsed again to get a
			// JSONObject holding the xmin, ymin, xmax and ymax bounds.
			JSONObject jsonInitialExtent = JSONObject.parse(jsonResponse.get("initialExtent").toString());
			// Whole numbers of the extent bounds parse to Long, the others to Double.
			Double minX = ((Number)jsonInitialExtent.get("xmin")).doubleValue();
			Double minY = ((Number)jsonInitialExtent.get("ymin")).doubleValue();
			Double maxX = ((Number)jsonInitialExtent.get("xmax")).doubleValue();
			Double maxY = ((Number)jsonInitialExtent.get("ymax")).doubleValue();
			// Center of the service's initial extent
			Double initialX = ((maxX - minX)/2) + minX;
			Double initialY = ((maxY - minY)/2) + minY;
			// Each coordinate is written only when getString on that field returns non-null;
			// otherwise it is left unchanged.
			if (this.getString("initialy") != null){
				this.setValue("INITIALY", MXFormat.doubleToString(initialY, clientSession.getLocale()));
			}
			if (this.getString("initialx") != null){
				this.setValue("INITIALX", MXFormat.doubleToString(initialX, clientSession.getLocale()));
			}
		} catch (IOException e) {
			// The URL and the exception text become the message parameters, and throwing skips
			// execute, so neither coordinate field is written.
			Object[]parametersJSON = {openMapUrl, e.toString()};
			logger.error("[IOException]:" + e.getMessage(),e);
			throw new MXApplicationException("mapmanager", "couldNotAccessMapConfUrl",parametersJSON);
		}
    	return super.execute();
	}
}
