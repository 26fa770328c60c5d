package psdi.common.emailstner;

import psdi.mbo.MboRemote;

/**
 * An e-mail listener's settings (an EMAILSTNER row).
 */
public interface InboundCommCfgRemote extends MboRemote
{
}
