package psdi.webclient.beans.common;

import psdi.webclient.beans.servicedesk.TableBean;

/**
 * The configuration items to choose several of, listed by classification as a TableBean is.
 */
public class SelectMoreCIsBean extends TableBean
{
}
