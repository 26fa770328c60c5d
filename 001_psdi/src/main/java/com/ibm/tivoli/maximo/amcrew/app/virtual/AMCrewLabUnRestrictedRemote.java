package com.ibm.tivoli.maximo.amcrew.app.virtual;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a crew labor change row (object AMCREWLABUNRESTRICTED).
 */
public interface AMCrewLabUnRestrictedRemote extends MboRemote
{
}
