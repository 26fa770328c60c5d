/*
 * Attaches one image to the record the endpoint represents, refusing if that record already has
 * one. action finds imglib rows by refobject and refobjectid, adds a new row, fills it through
 * saveImage and saves, rolling back on any failure. saveImage reads the slug, content-type and
 * custom-encoding headers, then either decodes a base64 body, reads imguri, endpointname and
 * mimetype from a JSON body, or keeps the raw bytes. isJSON caches the parsed body in postJSONBody
 * for saveImage to reuse. setImageData writes the bytes to the image column or to an object-store
 * bucket, depending on a system property.
 */
package com.ibm.tivoli.maximo.oslc.provider.action;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.cos.COSApi;
import com.ibm.tivoli.maximo.cos.COSApiFactory;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;
import com.ibm.tivoli.maximo.oslc.provider.RESTActionHandler;
import com.ibm.tivoli.maximo.oslc.provider.RESTParamInfo;
import com.ibm.tivoli.oslc.JSONProperty;
import com.ibm.tivoli.oslc.JSONSchema;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import psdi.app.system.ImgLibSet;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 *
 * POST - Add an image to the Object that End point represents.
 *
 */

public class AddImageActionHandler extends RESTActionHandler {
	/**
	 * Set as a side effect of isJSON and read by saveImage; it is instance state, so it stays set
	 * between calls on the same handler.
	 */
	private JSONObject postJSONBody;
	/**
	 * The schema and the header map are static, built once in the static block and shared by every
	 * instance through getRequestSchema and getRequestHeaders.
	 */
	private static JSONSchema requestSchema = new JSONSchema(); 
	private static Map<String, RESTParamInfo> headerMap = new HashMap<String,RESTParamInfo>();
	static {
		// saveImage reads the same three header names.
		headerMap.put("custom-encoding",new RESTParamInfo("custom-encoding","string", null));
		headerMap.put("content-type",new RESTParamInfo("content-type","string", null));
		headerMap.put("slug",new RESTParamInfo("slug","string", null));
		
		
		requestSchema.type("object").descripton("Request Schema if content-type = application/json");
		requestSchema.addProperty(new JSONProperty("imguri", false).setType("string"));
		requestSchema.addProperty(new JSONProperty("endpointname", false).setType("string"));
		requestSchema.addProperty(new JSONProperty("mimetype", false).setType("string"));
		
		
		
	}
	


	protected void setBinaryRequest() {
		
		// Without a current integration context no flag is set.
		if (IntegrationContext.getCurrentContext() != null) {
			IntegrationContext.getCurrentContext().setProperty("binaryreq", 1);

		}
	}
	/* (non-Javadoc)
	 * @see com.ibm.tivoli.maximo.oslc.provider.RESTActionHandler#action(com.ibm.tivoli.maximo.oslc.provider.OslcRequest, byte[])
	 */
	@Override
	public OslcResourceResponse action(OslcRequest request, byte[] actionData)
			throws MXException, RemoteException {

		ImgLibSet imgSet = null;
		try {
		setBinaryRequest();
		// Parameter 1 binds the object name; parameter 2 formats the unique id with the type of
		// the mbo's own id attribute.
		SqlFormat sqlf1 = new SqlFormat(mbo.getUserInfo(),"refobject=:1 and refobjectid=:2");
		sqlf1.setObject(1, "ALN", mbo.getName());
		sqlf1.setObject(2, mbo.getName(), mbo.getUniqueIDName(), (mbo.getUniqueIDValue()+""));
		imgSet = (ImgLibSet) (mbo.getMboSet("$image", "imglib", sqlf1.format()));
		// Only one image row per record; an existing row fails the request with imageexists.
		if (imgSet.moveFirst() != null) {
			throw new MXApplicationException("oslc","imageexists");
		}
		MboRemote img = imgSet.add();
		saveImage(img, request, actionData);
		// Saving only after saveImage returns means a validation error never persists a partial
		// row.
		imgSet.save();
		}
		catch (Exception e) {
			// Any failure rolls back the set; MXExceptions are rethrown unchanged and others are
			// wrapped in imagenotsaved with the cause kept.
			if (imgSet != null) {
				imgSet.rollback();
			}
			if (e instanceof MXException)
				throw (MXException) e;
			throw new MXApplicationException("oslc", "imagenotsaved", e);
		}
		finally {
			// Runs on both success and failure.
			if (imgSet != null) {
				imgSet.cleanup();
			}
		}

		// The action answers with no resource body.
		return null;
	}
	/*
	 * Set the image record with the appropriate field values
	 */
	public void saveImage(MboRemote img, OslcRequest request, byte[] actionData) throws RemoteException, MXException {
		String customEnc = request.getHeader("custom-encoding");
		String imguri = "";
		String endpointname="";
		String imgName = request.getHeader("slug");
		String mimeType = request.getHeader("content-type");
		if (imgName != null) {
			img.setValue("imagename", imgName);
		}
		if (mimeType != null) {
			// The header only has to contain "image/", so "image/png" passes while
			// "application/json" throws imagenotvalid before the JSON branch is reached.
			if (mimeType.indexOf("image/") != -1) {
				img.setValue("mimetype", mimeType);		
			}
			else {
				throw new MXApplicationException("oslc", "imagenotvalid");
			}
		}
		if ("base64".equalsIgnoreCase(customEnc)) {
			//store as bytes
			try {
				// The body is read as UTF-8 text holding base64 and decoded back to the raw image
				// bytes.
				actionData =  DatatypeConverter.parseBase64Binary(new String(actionData,"utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new MXApplicationException("system", "utf8");
			}
			if (actionData != null) {
				setImageData(img,actionData);
			}
		}
		else {
			//check if Json format is being used.
			if (request.getRequestFormat().equals("json") || isJSON(actionData)) {
				JSONObject body = postJSONBody;
				//double check if already a json object
				if (body == null) {
					body =OslcUtils.bytesToJSONObject(actionData);	
				}
				if (body != null && body.containsKey("imguri")) {
					imguri = body.get("imguri").toString();
				}
				if (body != null && body.containsKey("endpointname")) {
					endpointname = body.get("endpointname").toString();
				}
				if (body != null) {
					if (body.containsKey("mimetype")) {
						mimeType  = body.get("mimetype").toString();
						img.setValue("mimetype", mimeType);		
	
					}
					else {
						//attempt to deduce mimetype if present
						if (imgName != null) {
							//assume already validated
							String[] strs = imgName.split("\\.");
							if (strs.length < 2) {
								throw new MXApplicationException("oslc","imagenotvalid");
							}
							else {
								mimeType = "image/" +strs[strs.length -1];
							}
						}
						
					}
						
				}

			}
			else {
				//default is just to set bytes
				if (actionData != null) {
					setImageData(img,actionData);
				}
			}
		}
		
		// Both values start as "" and are never null here, so isNull decides; values already
		// written by setImageData for the object store are kept.
		if (imguri!=null && img.isNull("imguri") ) {
			img.setValue("imguri", imguri);
		}
		if ((endpointname!=null) && img.isNull("endpointname")) {
			img.setValue("endpointname", endpointname);
		}
		
	}

	public boolean isJSON(byte[] data) {
		try {
			postJSONBody = OslcUtils.bytesToJSONObject(data);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/*
	 * Determine how to store the data 
	 * Either in local MAS db or to optional IBM COS 
	 */
	protected void setImageData(MboRemote img, byte[] actionData) throws RemoteException, MXException {
		// Only the exact value "1" selects the object store; unset or any other value stores the
		// bytes in the image column.
		String propVal = MicUtil.getProperty("mxe.imglibcosstore");
		if (propVal !=null && propVal.equals("1")) {
			COSApi cosAPI = COSApiFactory.getCOSApi();
			String bucketName = MicUtil.getProperty("mxe.cosimgbucketname");
			if (bucketName == null) {
				bucketName = "maximg";
			}
			// With multi-tenancy the bucket name gets the tenant suffix, as in "maximg-" followed
			// by the tenant context.
			if (MXServer.isMTEnabled()) {
					bucketName += ("-" + MXServer.getTenantContext());
				}
			// The bucket is created on first use.
			if (!cosAPI.doesBucketExist(bucketName)) {
				cosAPI.createBucket(bucketName);
			}
			
			// The upload uses the mimetype already on the row, so the header must have set it
			// before this call.
			cosAPI.uploadFile(bucketName, getFileName(img), img.getString("mimetype"), actionData);
			// The stored URI is bucket plus "/" plus file name, and the endpoint name marks the
			// row as held in the object store.
			img.setValue("imguri", bucketName + "/" + getFileName(img));
			img.setValue("endpointname", "COS");	
		}
		else {
		img.setValue("image",actionData);
		}

	}	
	//generate a predictable filename within the object store
	private  String getFileName(MboRemote img) throws RemoteException, MXException {
		// Built from the row's reference fields, e.g. "ASSET-1234", so the same record always maps
		// to the same key.
		return img.getString("refobject") + "-" + (img.getLong("refobjectid"));
	}
	/**
	 * Request body schema.
	 * @return
	 */
	@Override
	public JSONObject getRequestSchema() {
		return requestSchema.toJSON();
	}
	/**
	 * Request Headers
	 * @return
	 */
	@Override
	public Map<String, RESTParamInfo> getRequestHeaders() {
		return headerMap;
	}
}
