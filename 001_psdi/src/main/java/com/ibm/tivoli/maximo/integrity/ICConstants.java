package com.ibm.tivoli.maximo.integrity;

/**
 * Names shared by the integrity checker: the message group of its reports and its log files.
 */
public interface ICConstants
{
	/** Message group of the check titles and most findings. */
	public static final String CONFIGDB = "configdb";

	/** Prefix of the integrity checker's log and listing files. */
	public static final String LOGPREFIX = "IntegrityCheck";
}
