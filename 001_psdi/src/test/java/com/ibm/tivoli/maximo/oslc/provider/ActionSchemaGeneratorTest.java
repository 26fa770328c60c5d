/*
 * Builds a MethodInfo for MRService.changeStatus, which takes an MRRemote record, two strings and
 * a Date, and checks what ActionSchemaGenerator derives from it. The JSON schema has a property
 * for each parameter but the record; with the OpenAPI flag, generateRequestParams turns those into
 * query parameters.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.app.mr.MRRemote;
import psdi.app.mr.MRService;
import psdi.iface.webservices.action.MethodInfo;

/**
 * The request schema of a service action: the record the action runs on is no property, dates are
 * strings of subtype dateTime; for OpenAPI each property becomes a query parameter.
 */
public class ActionSchemaGeneratorTest
{
	private MethodInfo changeStatus() throws Exception
	{
		// The parameter types must match the declared signature exactly, or getMethod throws
		// NoSuchMethodException.
		return new MethodInfo(MRService.class.getMethod("changeStatus", MRRemote.class, String.class, Date.class, String.class));
	}

	@Test
	public void schemaOfAServiceActionLeavesOutItsRecord() throws Exception
	{
		JSONObject schema = new ActionSchemaGenerator(changeStatus()).generateSchema();
		JSONObject props = (JSONObject) schema.get("properties");
		// Four parameters give three properties, because the record parameter is left out.
		assertEquals(3, props.size());
		assertFalse(props.containsKey("mr"));
		assertEquals("string", ((JSONObject) props.get("status")).get("type"));
		assertEquals("string", ((JSONObject) props.get("date")).get("type"));
		assertEquals("dateTime", ((JSONObject) props.get("date")).get("subType"));
		assertEquals("changeStatus", schema.get("title"));
	}

	@Test
	public void openApiParametersOfAServiceAction() throws Exception
	{
		// The second argument turns on OpenAPI output; without it generateRequestParams returns
		// null, as the last assertion checks.
		ActionSchemaGenerator gen = new ActionSchemaGenerator(changeStatus(), true);
		JSONArray params = gen.generateRequestParams();
		assertEquals(3, params.size());
		// Index 1 is the date, so the parameters keep the method's order once the record is
		// removed.
		JSONObject date = (JSONObject) params.get(1);
		assertEquals("query", date.get("in"));
		assertEquals("date", date.get("name"));
		assertEquals("string", ((JSONObject) date.get("schema")).get("type"));
		assertNull(new ActionSchemaGenerator(changeStatus()).generateRequestParams());
	}
}
