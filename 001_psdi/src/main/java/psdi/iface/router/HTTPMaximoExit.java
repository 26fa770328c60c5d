package psdi.iface.router;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.util.Map;

import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.PublishChannelCache;
import psdi.iface.mic.PublishInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Resolves the target URL from the publish channel's object structure and treats a non-2xx reply
 * carrying an Error.message in its JSON body as a failure.
 */
public class HTTPMaximoExit extends DefaultHTTPExit
{
	
	boolean publishJSON = false;
	
	public HTTPMaximoExit()
	{}
	/**
	 * overrides the URL with the remote MOS endpoint
	 * 
	 * INTERFACE is the publish channel name;
	 * extract the MOS name from the publish channel
	 * and apply that on top of the URL specified at ENDPOINT
	 */
	public String getURL( Map<String,?> metaData, byte[] data , Map<String,MaxEndPointPropInfo> httpInfo)
	{
		String pubChanel = (String)metaData.get("INTERFACE");
		PublishInfo info = PublishChannelCache.getInstance().getPublishInfo(pubChanel);
		String osName =info.getMosName();
		// Instance state set on each URL lookup, so one exit instance shared across threads can
		// see another message's value.
		publishJSON = info.publishJSON();
		String url = httpInfo.get("URL").getValue();
		if ( url.endsWith("/"))
			url += osName;
		else
			url += "/" + osName;
		url += "?action=importfile&lean=1";
		return url;
	}
	/**
	 * {@inheritDoc}
	 * 
	 * overrides the URLProperties
	 */
	@Override
	public Map<String, String> getURLProperties( Map<String,?> metaData, byte[] data, 
			            Map<String, MaxEndPointPropInfo> httpInfo )
	{
		return super.getURLProperties(metaData, data, httpInfo);
	}
	/**
	 * {@inheritDoc}
	 * 
	 * overrides the Header properties
	 */
	@Override
	public Map<String, String> getHeaderProperties(Map<String,?> metaData,
			byte[] data, Map<String,MaxEndPointPropInfo> httpInfo) {
		return super.getHeaderProperties(metaData, data, httpInfo);
	}
	/**
	 * {@inheritDoc}
	 * 
	 * overrides the transformPayLoad
	 */
	@Override
	public Map<String, String> transformPayloadToFormData(
			Map<String,?> metaData, byte[] data,
			Map<String,MaxEndPointPropInfo> destinationMap) {
		return super.transformPayloadToFormData(metaData, data, destinationMap);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * overrides the processResponseData
	 * 
	 * check for errors message before handing off to superclass for processing
	 * 
	 * on error throws an exception letting caller know of
	 * error which will be logged
	 */
	
	@SuppressWarnings("unchecked")
	@Override
	public byte[] processResponseData(int responseCode, String responseMsg,	byte[] msgBodyData) throws MXException
	{
       // Any 2xx code goes straight to the superclass without looking at the body.
       if (responseCode >= 200 && responseCode <= 299)
    	   return super.processResponseData(responseCode, responseMsg, msgBodyData);
		       
       String message = null;
       try
       {
          // A body that is not JSON only gets logged here; with no message found, the superclass
          // still handles the reply.
          JSONObject jo= OslcUtils.bytesToJSONObject(msgBodyData);          
          JSONObject error = (JSONObject) jo.get("Error");
          if (error != null)
         	 message = (String)error.get("message");
       }
       catch( Exception oe)
       {
     	   if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled()) MicUtil.INTEGRATIONLOGGER.error("parsing JSON response failed with error " + oe.getMessage());       	  
       }   
       
       // Only an Error object with a message raises; an error reply without one falls through to
       // the superclass.
       if (message != null)
       {
         throw new MXSystemException( "iface", "could_not_sucessfully_sent",new Exception(message));
       }
			
		return super.processResponseData(responseCode, responseMsg, msgBodyData);
	}
	

}
