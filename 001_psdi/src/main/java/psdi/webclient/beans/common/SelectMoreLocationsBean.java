package psdi.webclient.beans.common;

import psdi.webclient.beans.servicedesk.TableBean;

/**
 * The locations to choose several of, listed by classification as a TableBean is.
 */
public class SelectMoreLocationsBean extends TableBean
{
}
