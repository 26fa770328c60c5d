package com.ibm.tivoli.maximo.miniapps.scheduler.pm;

import com.ibm.tivoli.maximo.skd.model.MXGanttModel;

/**
 * The preventive maintenance work of a schedule's model, kept by a view for its PM activities.
 */
public class SKDPMUtility {

	/**
	 * Fixed at construction, so getModel always returns this same model.
	 */
	private final MXGanttModel model;

	public SKDPMUtility(MXGanttModel model) {
		this.model = model;
	}

	public MXGanttModel getModel() {
		return model;
	}
}
