package com.ibm.tivoli.maximo.miniapps.control;

import java.util.Map;

/**
 * A mini-app bean that hands options to the mini-app's page.
 */
public interface HasOptions
{
	/**
	 * These are put over the element's attributes, so for a key in both the bean's value wins.
	 */
	Map<String, ?> getOptions();
}
