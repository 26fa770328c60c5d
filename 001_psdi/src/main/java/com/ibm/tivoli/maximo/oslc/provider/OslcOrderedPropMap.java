package com.ibm.tivoli.maximo.oslc.provider;

/**
 * The selected properties kept in the order the request lists them.
 */
public class OslcOrderedPropMap<K, V> extends OslcPropMap<K, V> {
}
