package psdi.webclient.beans.startcntr;

import psdi.webclient.system.beans.DataBean;

/**
 * The data bean behind one portlet of a start center; StartCenterAppBean.getBean looks it up by
 * the portlet's id among the app's data beans.
 */
public class PortletBean extends DataBean
{
}
