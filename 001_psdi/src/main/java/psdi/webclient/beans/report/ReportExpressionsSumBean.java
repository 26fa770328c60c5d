package psdi.webclient.beans.report;

import psdi.webclient.system.beans.DataBean;

/**
 * The report's summaries (Create Report dialog).
 */
public class ReportExpressionsSumBean extends DataBean
{
}
