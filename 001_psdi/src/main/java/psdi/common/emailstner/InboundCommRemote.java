package psdi.common.emailstner;

import psdi.mbo.MboRemote;

/**
 * An inbound communication: one mail received (an INBOUNDCOMM row).
 */
public interface InboundCommRemote extends MboRemote
{
}
