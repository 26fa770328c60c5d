package psdi.app.system;

import psdi.mbo.MboRemote;

/**
 * An image of a record (an IMGLIB row).
 */
public interface ImgLibRemote extends MboRemote
{
}
