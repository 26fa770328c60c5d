package com.ibm.tivoli.maximo.skd.beans;

/**
 * The work orders list of the scheduler data manager.
 */
public class SKDWORecordsBean extends SKDDataValRecordsBean {
}
