package com.ibm.tivoli.maximo.workzone;

import psdi.mbo.MboRemote;

/**
 * Remote interface of a work zone (object WORKZONE).
 */
public interface WorkZoneRemote extends MboRemote
{
}
