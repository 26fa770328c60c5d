package psdi.app.doclink;

import psdi.mbo.MboSetRemote;

/**
 * Documents.
 */
public interface DocinfoSetRemote extends MboSetRemote
{
}
