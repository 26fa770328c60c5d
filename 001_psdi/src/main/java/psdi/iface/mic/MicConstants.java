package psdi.iface.mic;

import psdi.util.logging.MXLogger;

/**
 * What the integration processing classes share: their logger.
 */
public interface MicConstants
{
	/**
	 * The same logger object as MicUtil's, so both log under maximo.integration.
	 */
	public static final MXLogger INTEGRATIONLOGGER = MicUtil.INTEGRATIONLOGGER;
}
