package com.ibm.tivoli.maximo.miniapps.scheduler.compare.max;

import com.ibm.tivoli.maximo.skd.model.IMXPropertyGetterSetter;

/**
 * The TreeGrid rows of a compared schedule. Its rows carry ids that an id generator gives the
 * model's activities and resources, so that the rows of two schedules can be told apart.
 */
public class CompareMaxModelTGEmitter {

	/** Gives the row id of an activity or a resource of the model. */
	public interface ModelNumIDGenerator {
		/**
		 * Called with an activity or a resource; the result is written as its row's id.
		 */
		String generateId(IMXPropertyGetterSetter element);
	}
}
