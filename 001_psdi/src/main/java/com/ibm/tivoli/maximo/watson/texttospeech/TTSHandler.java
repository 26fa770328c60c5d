/*
 * Sends text to a text-to-speech HTTP service and returns the audio bytes, working as a router
 * handler whose endpoint properties supply the service URL, credentials, audio format and one
 * voice per language. invoke reads the text and a language code from the metadata and stores the
 * code in the langcode field, which getVOICE then reads to pick the voice property. It posts a
 * JSON body with Basic authentication and copies the response body into a byte array on HTTP 200.
 * Any failure, including a non-200 status, reaches the caller as an MXApplicationException
 * carrying the underlying message.
 */
package com.ibm.tivoli.maximo.watson.texttospeech;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.watson.analytics.util.CloudEnv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.router.BaseRouterHandler;
import psdi.iface.router.RouterPropsInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class TTSHandler extends BaseRouterHandler {
	
	private static final String TTS = "maximo";
	/**
	 * Property names this handler exposes through getProperties, filled once by the static block
	 * below; each getter looks up its value by the same constant.
	 */
	private static List<RouterPropsInfo> props = new ArrayList<RouterPropsInfo>(7);
	public static final String URL = "URL";
	public static final MXLogger logger = MXLoggerFactory.getLogger("maximo");
	/**
	 * Set on each invoke call and read by getVOICE, so a voice can only be resolved after invoke
	 * has stored the request's language code.
	 */
	public String langcode = null;
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String AUDIOFORMAT = "AUDIOFORMAT";
	public static final String VOICE_EN = "VOICE_EN";
	public static final String VOICE_DE = "VOICE_DE";
	public static final String VOICE_ES = "VOICE_ES";
	public static final String VOICE_FR = "VOICE_FR";
	public static final String VOICE_IT = "VOICE_IT";
	public static final String VOICE_JA = "VOICE_JA";
	public static final String VOICE_PT = "VOICE_PT";

	static {
		props.add(new RouterPropsInfo(URL));
		props.add(new RouterPropsInfo(USERNAME));
		props.add(new RouterPropsInfo(PASSWORD));
		props.add(new RouterPropsInfo(AUDIOFORMAT));
		props.add(new RouterPropsInfo(VOICE_EN));
		props.add(new RouterPropsInfo(VOICE_DE));
		props.add(new RouterPropsInfo(VOICE_ES));
		props.add(new RouterPropsInfo(VOICE_FR));
		props.add(new RouterPropsInfo(VOICE_IT));
		props.add(new RouterPropsInfo(VOICE_JA));
		props.add(new RouterPropsInfo(VOICE_PT));
	}

	public TTSHandler(MaxEndPointInfo endPointInfo) {
		super(endPointInfo);
	}
	
	public TTSHandler() {
	}

	/**
	 * Builds an HTTP Basic credential: for user "u" and password "p" it Base64-encodes "u:p" and
	 * prefixes "Basic ". getBytes() uses the platform default charset.
	 */
	private static String getAuthHeader(String username, String password) {
		String authString = username + ":" + password;
		return "Basic " + new String(Base64.encodeBase64(authString.getBytes()));
	}
	
	public byte[] invoke(Map metaData, byte[] data) throws MXException {
		try {
			// With no configured username or password the call does nothing and returns null
			// instead of contacting the service.
			if(getAPIUSERNAME() == null || getAPIPASSWORD()==null){
				return null;
			} else {data = super.invoke(metaData, data);

				String text	= (String) metaData.get("text");
				langcode = (String) metaData.get("langcode");
			HttpClient httpclient = CloudEnv.createHTTPSSLClient(CloudEnv.createHTTPClient());
	        // The voice and audio format go in the query string, for example URL?voice=<VOICE_DE
	        // value>&accept=<AUDIOFORMAT value> when langcode is "de".
	        HttpPost httppost = new HttpPost(getUrl() + "?voice=" + getVOICE() + "&accept=" + getAUDIOFORMAT()); 
	        
	            logger.info("Using TTS authentication through Username and Password parameters");
	            httppost.addHeader("Authorization", getAuthHeader(getAPIUSERNAME(),getAPIPASSWORD()));
	       
	        httppost.addHeader("Content-Type", "application/json");
	        JSONObject jsonString = new JSONObject();
	        jsonString.put("text", text);
	        String bodyJson = jsonString.toString();
	        try {
	            StringEntity entity = new StringEntity(bodyJson);
	            httppost.setEntity(entity);
	        } catch (UnsupportedEncodingException e1) {
	            e1.printStackTrace();
	        }
	        // Only status 200 yields audio; any other status throws with the reason phrase, and
	        // the outer catch rewraps it like every other error.
	        HttpResponse response = httpclient.execute(httppost);
	        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	        	InputStream in = response.getEntity().getContent();
	            return writeInputStreamToOutputStream(in);
	        }
	        throw new Exception(response.getStatusLine().getReasonPhrase());
		}} catch (Exception e) {
			e.printStackTrace();
			String msg = e.getMessage();
			Object[] params = {msg};
			throw new MXApplicationException("BlankMsg", "configure", params);
		}
	}

	public List<RouterPropsInfo> getProperties() {
		return props;
	}

	public String getUrl() {
		return getPropertyValue(URL);
	}
	
	public String getAPIUSERNAME() {
		return getPropertyValue(USERNAME);
	}
	
	public String getAUDIOFORMAT() {
		return getPropertyValue(AUDIOFORMAT);
	}
	
	/**
	 * Compares the stored code case-insensitively against each supported language and returns the
	 * matching VOICE_* property; any other code yields null.
	 */
	public String getVOICE() {
		String response = null;
		if(langcode.equalsIgnoreCase("DE")){
			response = getPropertyValue(VOICE_DE);
		}
		if(langcode.equalsIgnoreCase("ES")){
			response = getPropertyValue(VOICE_ES);
		}
		if(langcode.equalsIgnoreCase("FR")){
			response = getPropertyValue(VOICE_FR);
		}
		if(langcode.equalsIgnoreCase("IT")){
			response = getPropertyValue(VOICE_IT);
		}
		if(langcode.equalsIgnoreCase("JA")){
			response = getPropertyValue(VOICE_JA);
		}
		if(langcode.equalsIgnoreCase("PT")){
			response = getPropertyValue(VOICE_PT);
		}
		if(langcode.equalsIgnoreCase("EN")){
			response = getPropertyValue(VOICE_EN);
		}

		return response;
	}
	
	public String getAPIPASSWORD() {
		return getPropertyValue(PASSWORD);
	
	}

	/**
	 * Drains the stream in 1024-byte chunks until read returns -1. A read error is printed and the
	 * bytes gathered so far are still returned, and the stream is closed in every case.
	 */
	private static byte[] writeInputStreamToOutputStream(InputStream inputStream) {
		
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		try {
			try {
				int bytesRead = 0;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					byteArray.write(buffer, 0, bytesRead);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteArray.toByteArray();
	}

}
