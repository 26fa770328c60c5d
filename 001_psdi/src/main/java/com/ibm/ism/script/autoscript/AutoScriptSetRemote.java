package com.ibm.ism.script.autoscript;

import psdi.mbo.MboSetRemote;

/**
 * A set of automation scripts (AUTOSCRIPT rows).
 */
public interface AutoScriptSetRemote extends MboSetRemote
{
}
