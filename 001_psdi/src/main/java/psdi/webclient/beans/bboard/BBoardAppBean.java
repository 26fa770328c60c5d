package psdi.webclient.beans.bboard;

import psdi.webclient.system.beans.AppBean;

/**
 * The bean of the bulletin board app: its records are the posted messages (BULLETINBOARD).
 */
public class BBoardAppBean extends AppBean
{
}
