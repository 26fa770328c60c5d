package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;

import psdi.security.UserInfo;

/**
 * The values of a link between two activities: its type and properties (LEADLAGHOURS, ...), and
 * from_/to_ followed by the name, start and end of its activities.
 */
public class ConstraintTextResolver extends GanttTextResolver {

	public ConstraintTextResolver(MXConstraint constraint, IMXGanttModel model, UserInfo userInfo, AbstractTreeGridMiniAppBean bean) {
		super(model, userInfo);
		// Null properties are skipped so that an added resolver can still give that name.
		for (String name : constraint.getPropertyNames()) {
			Object v = constraint.getProperty(name);
			if (v != null) {
				put(name, v);
			}
		}
		// Put after the properties, so type and the from_/to_ values win over a property of the
		// same name.
		put("type", constraint.getType());
		putActivity("from_", constraint.getFromActivityObject());
		putActivity("to_", constraint.getToActivityObject());
	}

	private void putActivity(String prefix, IMXActivity activity) {
		// A missing end activity leaves that prefix's values unset.
		if (activity != null) {
			put(prefix + "id", activity.getID());
			put(prefix + "name", activity.getName());
			put(prefix + "start", activity.getStartTime());
			put(prefix + "end", activity.getEndTime());
		}
	}
}
