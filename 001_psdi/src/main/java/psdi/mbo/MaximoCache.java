package psdi.mbo;

import psdi.util.MXException;

/**
 * A cache the server holds by name (MXServer.getFromMaximoCache) and reloads on request.
 */
public interface MaximoCache
{
    public String getName();

    public void init() throws MXException;

    /**
     * Drops everything held. Entries are read again as they are asked for.
     */
    public void reload() throws MXException;

    /**
     * Drops the one entry under the key.
     */
    public void reload(String key) throws MXException;
}
