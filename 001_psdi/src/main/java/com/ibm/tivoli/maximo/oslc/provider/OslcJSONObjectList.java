package com.ibm.tivoli.maximo.oslc.provider;

import java.util.ArrayList;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;

import psdi.security.UserInfo;

/**
 * The child records under one property of a JSON record, each as a structure object of the
 * child's object path.
 */
public class OslcJSONObjectList extends ArrayList<OslcJSONStructureObject>
{
	public OslcJSONObjectList(JSONArray children, String osName, String childPath, String messageType, UserInfo userInfo, boolean leanJson)
	{
		// The children keep their order. Every element must be a JSONArtifact; a string or number
		// element throws ClassCastException.
		for (Object child : children)
			add(new OslcJSONStructureObject((JSONArtifact) child, osName, childPath, messageType, userInfo, leanJson));
	}
}
