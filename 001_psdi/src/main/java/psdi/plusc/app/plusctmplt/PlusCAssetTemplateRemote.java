/*
 * Remote interface that adds no methods to MboRemote; it serves only as a type.
 */
package psdi.plusc.app.plusctmplt;

import psdi.mbo.MboRemote;

public interface PlusCAssetTemplateRemote extends MboRemote
{
}
