package com.ibm.tivoli.maximo.map.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * 
 * Core library for Map
 * 
 * 
 */
public class MapUtilCore {
	
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.map");
	
	/**
	 * This method returns an URL object for the given string value.
	 * It checks if the string value is an https url or not
	 * If it is https sun.net.www.protocol.https.Handler handler is used to wrap url
	 * else sun.net.www.protocol.http.Handler handler is used to wrap url
	 * @param url
	 * @return url object
	 * @throws MalformedURLException 
	 */
	public static URL getURLInstance(String url) throws MalformedURLException{
		try{
			// A string that is not a valid URI is logged and passed on unchanged, so the URL
			// constructor below gets the raw value.
			url = (new URI(url)).toASCIIString();
		}
		catch(URISyntaxException use){
			logger.error(use);
		}
		URL urlObject = null;
		// The scheme test is case-insensitive and only checks the prefix, so any value starting
		// with "https" gets the HTTPS handler.
		if(url.toLowerCase().startsWith("https")){
			urlObject = new URL(null, url, new sun.net.www.protocol.https.Handler());
		}else{
			urlObject = new URL(null, url, new sun.net.www.protocol.http.Handler());
		}
		return urlObject;
	}
	
	/**
	 * Gets the json content from the url
	 * @param urlValue
	 * @return String
	 * @throws MXApplicationException 
	 */
	public static String getContentFromURLbyGET(String urlValue, Map<String, String> params) throws MXApplicationException{
		return getContentFromURLbyGET(urlValue, params, null);
	}

	/**
	 * 
	 * Gets the raw bytes returned by the url
	 * 
	 * @param urlValue
	 * @param params
	 * @return
	 * @throws MXApplicationException
	 */
	public static ByteArrayOutputStream getBytesFromURLbyGET(String urlValue, Map<String, String> params) throws MXApplicationException {
		return getBytesFromURLbyGET(urlValue, params, null);
	}

	/**
	 * 
	 * Gets the raw bytes returned by the url
	 * 
	 * @param urlValue
	 * @param params
	 * @return
	 * @throws MXApplicationException
	 */
	private static ByteArrayOutputStream getBytesFromURLbyGET(String urlValue, Map<String, String> params, UserInfo userInfo) throws MXApplicationException {
		InputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {			
			URL urlObject = prepareURLToRequest(urlValue, params, userInfo);
			if(urlObject.getProtocol().equalsIgnoreCase("https")){
				HttpsURLConnection con = (HttpsURLConnection)urlObject.openConnection();
				in = con.getInputStream();
			}else{
				in = urlObject.openStream();
			}

			// Bytes are copied in 16 KB chunks until read reports end of stream.
			byte[] byteChunk = new byte[16384];
			int n;

			while ( (n = in.read(byteChunk)) > 0 ) {
				baos.write(byteChunk, 0, n);
			}
			baos.flush();
			
		} catch (MalformedURLException e) {
			logger.error( "[MalformedURLException]:" + e.getMessage(), e);
			throw new MXApplicationException("system", "remoteexception");
		}catch (UnsupportedEncodingException e) {
			logger.error( "[MalformedURLException]:" + e.getMessage(), e);
			throw new MXApplicationException("system", "remoteexception");
		} catch (IOException e) {
			logger.error("[IOException]:" + e.getMessage(), e);
			throw new MXApplicationException("system", "remoteexception");
		} finally {
	         if (in != null) {
	           try {
				in.close();
			} catch (IOException e) {
				;//ignore error at this point
			}
	         }
		}
		// On an empty response the returned stream is empty rather than null; every failure is
		// rethrown as a generic remote exception.
		return baos;
	}
	
	/**
	 * Gets the json content from the url, trying up to three times while the response is empty
	 * @param urlValue
	 * @param params
	 * @param userInfo
	 * @return
	 * @throws MXApplicationException
	 */
	
	public static String getContentFromURLbyGET(String urlValue, Map<String, String> params, UserInfo userInfo) throws MXApplicationException{
		String json = null;
		
		// Only an empty body triggers another try; any exception ends the loop at once, so a
		// failure is never retried.
		for(int i=0; i<3;i++){//try 3 time before giving up
			String line = "";
			BufferedReader in = null;
			StringBuffer response = new StringBuffer("");

			try{
				// Connect timeout in milliseconds; the read timeout is left at its default.
				int connectionTimeOut = getMapConfTimeout();
				
				URL urlObject = prepareURLToRequest(urlValue, params, userInfo);
	    		
	    		if(urlObject.getProtocol().equalsIgnoreCase("https")){
	    			HttpsURLConnection con = (HttpsURLConnection)urlObject.openConnection();
	    			con.setConnectTimeout(connectionTimeOut);
	    			InputStream ins = con.getInputStream();
	    			in = new BufferedReader(new InputStreamReader(ins, "UTF-8")); 
	    		}else{
	    			URLConnection con = urlObject.openConnection();
	    			con.setConnectTimeout(connectionTimeOut);
	    			
	    			in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
	    		}
	    		
	    		// readLine drops the line breaks, so a multi-line body comes back joined into one
	    		// line.
	    		while ((line = in.readLine()) != null)
	    			response.append(line);
			}catch(MalformedURLException e){
				logger.error( "[MalformedURLException]:" + e.getMessage(), e);
				throw new MXApplicationException("system", "remoteexception");
			}catch (UnsupportedEncodingException e) {
				logger.error( "[MalformedURLException]:" + e.getMessage(), e);
				throw new MXApplicationException("system", "remoteexception");
			}catch(IOException e){
				Object[] errorParams = new Object[2];
				errorParams[0] = urlValue;
				errorParams[1] = e.toString();
				logger.error("[IOException]:" + e.getMessage(), e);
				// The message carries the original URL and the exception text so the failed
				// endpoint can be identified.
				throw new MXApplicationException("plussmap", "couldNotAccessMapConfUrl", errorParams);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						;
					}
				}
			}
			
			json = response.toString();
			if(json.equalsIgnoreCase(""))
				continue;
			else
				break;
		}
		// After three empty responses this returns an empty string, not null.
		return json;
	}
	
	private static URL prepareURLToRequest(String urlValue, Map<String, String> params, UserInfo userInfo) throws MXApplicationException, UnsupportedEncodingException, MalformedURLException{
		String url = urlValue;
		
		//append the "?f=json" service to the url, if not appended
		if(!url.endsWith("?f=json") && 
				!url.endsWith("&f=json") && !url.endsWith(".json")){
			url = url + (url.indexOf("?") > -1 ? "&f=json" : "?f=json");
		}
		
		URL urlObject = null;
		//add params to url
		url = addParamsToUrl(url, params);

		urlObject = getURLInstance(url);

		return urlObject;
	}

	
	/**
	 * Empty or null params leave the URL unchanged; otherwise each pair is appended with "&",
	 * which relies on the URL already having a query part.
	 */
	private static String addParamsToUrl(String url, Map<String, String> params) throws UnsupportedEncodingException{
		if(params == null || params.size() == 0){
			return url;
		}
		
		StringBuilder newUrl = new StringBuilder(url);
		@SuppressWarnings("unchecked")
		Iterator i = params.entrySet().iterator();
		while(i.hasNext()){
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> param = (Map.Entry)i.next();
			
			// Only the value is URL-encoded; the key is appended as given, and a null value is
			// passed straight to the encoder.
			String value = URLEncoder.encode(param.getValue(), "UTF-8");
			
			newUrl.append("&");
			newUrl.append(param.getKey());
			newUrl.append("=");
			newUrl.append(value);
		}
		
		return newUrl.toString();
	}
	
	/**
	 * This method will check if the map service url is in REST format or in SOAP format. If
	 * SOAP format is found (indicated by "?wsdl"), it will replace it with comparable REST url.
	 * 
	 * For example: 
	 * <--input -->
	 * http://services.arcgisonline.com/ArcGIS/services/Demographics/USA_Tapestry/MapServer?wsdl
	 *
	 * <--output -->
	 * http://services.arcgisonline.com/ArcGIS/rest/services/Demographics/USA_Tapestry/MapServer
	 * 
	 * @param url
	 * @return
	 * @throws MXApplicationException
	 */
	public static String checkMapServiceURL(String url) throws MXApplicationException {
		// Assumes "services/" occurs in the URL; without it, indexOf returns -1 and substring
		// throws.
		if (url.endsWith("?wsdl")) {
			StringBuffer newMapServiceURL = new StringBuffer(url.substring(0, url.indexOf("services/")));
			newMapServiceURL.append("rest/");
			newMapServiceURL.append(url.substring(url.indexOf("services/"), url.indexOf("?wsdl")));
			
			return newMapServiceURL.toString();			
		} else if (url.indexOf("?f=pjson") != -1) {
			return url.substring(0, url.indexOf("?f=pjson"));
		} else if (url.indexOf("?f=jsapi") != -1) {
			return url.substring(0, url.indexOf("?f=jsapi"));
		}
		
		return url;
	}
	
	private static int getMapConfTimeout() throws RemoteException{
		int mapConfTimeoutMillis = 5000;
		return mapConfTimeoutMillis;		
	}
	
	private static final String JSON_SERVICE_TYPE = "?f=json";
	
}
