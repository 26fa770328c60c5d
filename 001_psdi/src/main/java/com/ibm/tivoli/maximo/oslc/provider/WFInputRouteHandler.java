/*
 * Advances a workflow instance that an earlier request stored in the OSLC session under its
 * instance key. It applies the client's JSON input to the current node: on an interaction node it
 * completes the interaction when interactioncomplete is 1, and on an input node it applies the
 * chosen action with a memo. If the workflow then reaches a stopping point, the record set is
 * saved and the instance is dropped from the session. Otherwise the next interaction or list of
 * actions is returned, with a Location header pointing back to the same workflow URI.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;

import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.workflow.WFInstance;
import psdi.workflow.WFNode;

public class WFInputRouteHandler extends AbstractRouteHandler
{

	/* (non-Javadoc)
	 * @see com.ibm.tivoli.maximo.oslc.provider.AbstractRouteHandler#handleRequest(com.ibm.tivoli.maximo.oslc.provider.OslcRequest)
	 */
	@Override
	public OslcResourceResponse handleRequest(OslcRequest request)
			throws MXException, RemoteException
	{
		// A path with only one segment carries no instance id.
		if (resPath.size() == 1)
		{
			throw new MXApplicationException("oslc", "missingwfinstid");
		}
		String wfInstId = resPath.get(1);
		String uriId = wfInstId;

		//the id has the form <object structure>_<workflow instance key>
		String[] idTokens = wfInstId.split("_");
		String osName = idTokens[0] ;
		wfInstId = idTokens[1] ;
		WFInstance wfi = (WFInstance) ((OslcSession)request.getRESTSession()).
				getAttribute(wfInstId);
		if (wfi != null)
		{
			MboRemote controlledMbo = wfi.getControlledMbo();
			long controlledMboId = wfi.getControlledMbo().getUniqueIDValue();
			JSONObject jo = getRequestDataAsJSONObject();

			WFNode currentNode = wfi.getCurrentNode();
			// The stored NODETYPE value is translated to its internal value so that the
			// comparisons below match.
			String nodetype = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WFNODETYPE", currentNode.getString("NODETYPE"));

			if(nodetype.equals("WFINTERACTION")){
				Long intcomp = (Long) jo.get("interactioncomplete");
				if(intcomp != null && intcomp.longValue() == 1)
				{
					//passing this value completes the interaction
					//otherwise it will just do a redisplay of the same record
					MboSetRemote controlledMboSet = MXServer.getMXServer().getMboSet(controlledMbo.getName(), request.getUserInfo());

					//set the app name of the object structure on the mboset
					if(ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase()).getAuthApp() != null)
						controlledMboSet.setApp(ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase()).getAuthApp());
					// The controlled record is re-read by unique id in a fresh set, under the
					// requesting user and the structure's application, and then replaces the
					// instance's controlled record before completion.
					MboRemote mbo = controlledMboSet.getMboForUniqueId(controlledMboId);

					wfi.getControlledMbo().clear();
					wfi.setControlledMbo(mbo);
					wfi.interactionComplete();
				}
			}else if(nodetype.equals("WFINPUT")){
				// actionid must be present as a number; memo may be absent.
				wfi.applyWorkflowAction(((Long) jo.get("actionid")).intValue(), (String)jo.get("memo"));
			}

			// At a stopping point, the record set is saved and the session entry is removed, so
			// the same id cannot be reused.
			if (wfi.atStoppingPoint())
			{

				wfi.getThisMboSet().save();
				((OslcSession) request.getRESTSession()).removeAttribute(wfInstId);
				return okResponse();
			}
			// The node is read again because the step above may have moved the workflow on.
			currentNode = wfi.getCurrentNode();
			nodetype = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WFNODETYPE", currentNode.getString("NODETYPE"));

			OslcMboJsonSerializer mboSer = new OslcMboJsonSerializer("*", request);
			mboSer.setRetainMbos(true);
			JSONObject joResp = null;
			boolean storeWF = false;
			if(nodetype.equals("WFINTERACTION")){
				MboRemote interactionMbo = currentNode.getMboSet("INTERACTION").getMbo(0);
				joResp = mboSer.serializeMbo(interactionMbo );
				joResp.put("directions_longdescription", interactionMbo.getString("DIRECTIONS_LONGDESCRIPTION"));
				joResp.put("nodetype", currentNode.getString("NODETYPE"));
				joResp.put("internalnodetype", "WFINTERACTION");
				storeWF = true;
			}else if(nodetype.equals("WFINPUT")){
				joResp = mboSer.serializeMboSet(wfi.getActions());
				joResp.put("nodetype", currentNode.getString("NODETYPE"));
				joResp.put("internalnodetype", "WFINPUT");
				storeWF = true;
			}
			OslcResourceResponse resResponse = null;
			// Any other node type ends the exchange: the instance is removed and a plain OK is
			// returned.
			if(storeWF){
				resResponse = new OslcResourceResponse(joResp);
				resResponse.addHeader("Location", OslcUtils.getOslcWebAppURL() + "wf/" + uriId);
			}else{
				((OslcSession) request.getRESTSession()).removeAttribute(wfInstId);
				resResponse = okResponse();
			}
			return resResponse;
		}
		String[] params = { wfInstId };
		throw new MXApplicationException("oslc", "invlaidwfinstid", params);
	}

}
