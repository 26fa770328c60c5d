package com.ibm.tivoli.maximo.map;

/**
 * What the map does with the records it is given first, by name.
 */
public enum MapActions {
	/** Shows the records' locations. */
	showMBOLocation
}
