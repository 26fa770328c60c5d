/*
 * Remote interface for the selection record, adding nothing beyond MboRemote.
 */
package psdi.app.inspection;

import psdi.mbo.MboRemote;

public interface InspFieldResultSelectionRemote extends MboRemote 
{

}
