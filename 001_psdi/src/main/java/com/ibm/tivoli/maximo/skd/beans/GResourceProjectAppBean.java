package com.ibm.tivoli.maximo.skd.beans;

/**
 * The application bean of the graphical resource view of a scheduling project: a work assignment
 * project whose resources are shown by day. Its dialogs (such as the availability of a person,
 * ASNPersavilBean) read the project id from the request as they do under GWAProjectAppBean.
 */
public class GResourceProjectAppBean extends GWAProjectAppBean {
}
