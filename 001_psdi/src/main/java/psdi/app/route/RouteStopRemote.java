/*
 * Remote type of a route stop; it adds nothing to MboRemote.
 */
package psdi.app.route;

import psdi.mbo.MboRemote;

public interface RouteStopRemote extends MboRemote
{
}
