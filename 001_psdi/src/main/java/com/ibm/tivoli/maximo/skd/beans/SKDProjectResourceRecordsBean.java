package com.ibm.tivoli.maximo.skd.beans;

/**
 * The project resources list of the scheduler data manager.
 */
public class SKDProjectResourceRecordsBean extends SKDDataValRecordsBean {
}
