package com.ibm.tivoli.maximo.script;

import psdi.mbo.NonPersistentMboSet;

/**
 * The automation scripts and their launch points.
 */
public class ScriptCache
{
	private static final ScriptCache instance = new ScriptCache();

	public static ScriptCache getInstance()
	{
		return instance;
	}

	/**
	 * Runs the scripts launched when a non-persistent set is set up, which fill its records; the
	 * schema defines no script launch points, so the set keeps what its own class put in it.
	 */
	public void fireNPSetupEvent(NonPersistentMboSet mboSet)
	{
	}
}
