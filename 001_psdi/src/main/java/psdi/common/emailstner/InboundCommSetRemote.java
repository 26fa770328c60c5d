package psdi.common.emailstner;

import psdi.mbo.MboSetRemote;

/**
 * Inbound communications (INBOUNDCOMM rows).
 */
public interface InboundCommSetRemote extends MboSetRemote
{
}
