package psdi.app.signature;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Hands out the server's security cache ("SIGNATURE"), adding it when not there yet.
 */
public class SignatureCacheFactory
{
	private static final SignatureCacheFactory instance = new SignatureCacheFactory();

	public static SignatureCacheFactory getInstance()
	{
		return instance;
	}

	public MaximoCache getCache() throws MXException
	{
		MXServer server = MXServer.getMXServer();
		// The check and the add run under the server's lock, so concurrent first calls add only
		// one SignatureCache.
		synchronized (server)
		{
			if (server.getFromMaximoCache("SIGNATURE") == null)
				server.addToMaximoCache("SIGNATURE", new SignatureCache());
			return server.getFromMaximoCache("SIGNATURE");
		}
	}
}
