/*
 * Copies each non-null property of a resource into a tooltip resolver, so that a token can show it
 * by its property name.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;

import psdi.security.UserInfo;

/**
 * The properties of a resource, by their names.
 */
public class ResourceTextResolver extends GanttTextResolver {

	public ResourceTextResolver(IMXResource resource, IMXGanttModel model, UserInfo userInfo) {
		super(model, userInfo);
		for (String name : resource.getPropertyNames()) {
			Object v = resource.getProperty(name);
			// Null values are skipped, which lets an added resolver supply that name instead.
			if (v != null) {
				put(name, v);
			}
		}
	}
}
