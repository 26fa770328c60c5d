package com.ibm.tivoli.maximo.oslc.provider;

import java.util.Iterator;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import psdi.iface.mic.StructureObject;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The structure data of a JSON (OSLC) request: each JSON record of the message (one object, or each
 * element of an array) is a primary record of the object structure. Reads and writes go to the
 * current record, or to the child record made current while it is processed.
 */
public class OslcJSONStructureData extends OslcJSONStructureObject
{
	/**
	 * Every JSON record of the message becomes a primary record of the structure, whether the data
	 * is one object or an array of them.
	 */
	public OslcJSONStructureData(JSONArtifact data, String mosName, String messageType, UserInfo userInfo,
			boolean leanJson) throws MXException
	{
		this.osName = mosName;
		this.leanJson = leanJson;
		this.userInfo = userInfo;
		// A null or empty message type is read as "Sync". The root name is built from it, so a
		// null type for the structure "X" gives "SyncX".
		this.messageType = (messageType == null || messageType.equals("")) ? "Sync" : messageType;
		MosDetailInfo primary = ObjectStructureCache.getInstance().getMosInfo(mosName).getPrimaryMosDetailInfo();
		this.objectPath = primary.getObjectPath();
		this.primaryObjectName = primary.getObjectName();
		this.rootName = this.messageType + mosName;
		this.language = userInfo == null ? null : userInfo.getLangCode();
		// Only the exact, case-sensitive "Merge" turns on the patch behaviour of getAction.
		this.patch = this.messageType.equals("Merge");
		JSONArray records = new JSONArray();
		// A single object is wrapped in a one-element array, so both shapes build the same list.
		// Data that is neither an array nor an object fails the cast.
		if (data instanceof JSONArray)
			records.addAll((JSONArray) data);
		else
			records.add((JSONObject) data);
		primaryObjects.addAll(new OslcJSONObjectList(records, mosName, objectPath, this.messageType, userInfo, leanJson));
	}

	/**
	 * A merge keeps the child records that the message leaves out, also of the child arrays it
	 * gives: its records with no action of their own are added or changed (AddChange), which
	 * replaces no child set.
	 */
	@Override
	public String getAction()
	{
		String action = super.getAction();
		return patch && action.equals("") ? "AddChange" : action;
	}

	@Override
	public StructureObject getCurrentObject()
	{
		// With no child record being processed, the structure itself is the current object.
		return currentObject == null ? this : currentObject;
	}

	@Override
	public Iterator getChildrenKeys()
	{
		return currentObject == null ? super.getChildrenKeys() : currentObject.getChildrenKeys();
	}

	@Override
	public boolean hasChildren()
	{
		return currentObject == null ? super.hasChildren() : currentObject.hasChildren();
	}
}
