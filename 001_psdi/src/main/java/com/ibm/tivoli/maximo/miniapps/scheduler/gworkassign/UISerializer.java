package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.util.Supplier;

import psdi.webclient.system.beans.DataBean;

/** The layout of the work assignment schedule view: the large schedule's layout (columns, toolbar, Gantt settings). */
public class UISerializer extends com.ibm.tivoli.maximo.miniapps.scheduler.max.UISerializer {

	/**
	 * Adds nothing: the layout is the large schedule's, built from the same options and bean.
	 */
	public UISerializer(Supplier<UIOptions> optionsSupplier, Supplier<DataBean> beanSupplier) {
		super(optionsSupplier, beanSupplier);
	}
}
