package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import psdi.security.UserInfo;

/**
 * The resolver a tooltip starts from: the values the view puts in it, then those of the shift,
 * bucket, resource or constraint resolvers added to it.
 */
public class GenericTextResolver extends GanttTextResolver {

	public GenericTextResolver(IMXGanttModel model, UserInfo userInfo) {
		// Adds nothing of its own; its values are those put in it, then its added resolvers'.
		super(model, userInfo);
	}
}
