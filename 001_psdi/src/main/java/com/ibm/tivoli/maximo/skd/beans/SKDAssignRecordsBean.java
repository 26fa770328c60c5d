package com.ibm.tivoli.maximo.skd.beans;

/**
 * The assignments list of the scheduler data manager.
 */
public class SKDAssignRecordsBean extends SKDDataValRecordsBean {
}
