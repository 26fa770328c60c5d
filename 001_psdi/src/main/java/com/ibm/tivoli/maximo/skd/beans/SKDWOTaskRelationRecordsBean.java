package com.ibm.tivoli.maximo.skd.beans;

/**
 * The task relations list of the scheduler data manager.
 */
public class SKDWOTaskRelationRecordsBean extends SKDDataValRecordsBean {
}
