package psdi.webclient.beans.asset;

import psdi.webclient.beans.servicedesk.TableBean;

/**
 * The assets to choose several of to move, listed by classification as a TableBean is.
 */
public class SelectMoreAssetsMoveBean extends TableBean
{
}
