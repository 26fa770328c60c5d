package com.ibm.tivoli.maximo.map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

import com.ibm.json.java.JSONObject;

import psdi.webclient.system.controller.ComponentInstance;

/**
 * The route part of the map control (its mapcontrol_router component): the route settings its
 * presentation gives, the control's where the component has none.
 */
public class RouteComponent extends ComponentInstance {

	public JSONObject getRouteConfiguration() {
		JSONObject conf = new JSONObject();
		// With no element, the configuration is empty.
		if (getElement() != null) {
			NamedNodeMap attributes = getElement().getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = ((Attr) attributes.item(i)).getName();
				// Each attribute is read through getProperty, so the control's value is used where
				// the component gives none.
				conf.put(name, getProperty(name));
			}
		}
		return conf;
	}
}
