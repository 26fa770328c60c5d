package com.ibm.tivoli.maximo.skd.app;

import psdi.mbo.MboRemote;

/**
 * Remote interface of the SKDProperty MBO.
 */
public interface SKDPropertyRemote extends MboRemote {
}
