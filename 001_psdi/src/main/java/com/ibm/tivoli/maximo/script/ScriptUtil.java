package com.ibm.tivoli.maximo.script;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * What the automation scripts share: their logger.
 */
public class ScriptUtil
{
	/**
	 * One logger, "maximo.script", for every script's errors.
	 */
	private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.script");

	public static MXLogger getLogger()
	{
		return logger;
	}
}
