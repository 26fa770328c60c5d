package com.ibm.tivoli.maximo.skd.model;

/**
 * The reservation of a resource by an activity, with its properties (hours, quantity, ...).
 */
public interface IMXReservation extends IMXPropertyGetterSetter {

    /**
     * The activity side of the pair; getMXResource gives the resource reserved.
     */
    IMXActivity getMXActivity();

    IMXResource getMXResource();
}
