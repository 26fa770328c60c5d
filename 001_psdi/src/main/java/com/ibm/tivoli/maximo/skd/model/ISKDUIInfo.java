package com.ibm.tivoli.maximo.skd.model;

/**
 * What a scheduler view shows in the user's language: its messages and date patterns.
 */
public interface ISKDUIInfo {

    /**
     * One object supplies the user's messages and date patterns.
     */
    SKDUIInfo.SKDUserLocaleData getSKDUserLocaleData();
}
