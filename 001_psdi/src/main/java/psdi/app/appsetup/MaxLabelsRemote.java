package psdi.app.appsetup;

import psdi.mbo.MboRemote;

/**
 * A label of a control of an app's presentation (MAXLABELS: app, id, property, value).
 */
public interface MaxLabelsRemote extends MboRemote
{
}
