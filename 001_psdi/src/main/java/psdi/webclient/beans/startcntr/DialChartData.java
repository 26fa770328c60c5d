package psdi.webclient.beans.startcntr;

/**
 * The data of a KPI's dial chart: the KPI's value against its target and caution limits (null
 * where a limit is not set).
 */
public class DialChartData
{
	private double value;
	/**
	 * The limits are boxed so that null can mean "not set"; the value itself is always present.
	 */
	private Double target;
	private Double cautionMin;
	private Double cautionMax;

	public DialChartData(double value, Double target, Double cautionMin, Double cautionMax)
	{
		this.value = value;
		this.target = target;
		this.cautionMin = cautionMin;
		this.cautionMax = cautionMax;
	}

	public double getValue()
	{
		return value;
	}

	public Double getTarget()
	{
		return target;
	}

	public Double getCautionMin()
	{
		return cautionMin;
	}

	public Double getCautionMax()
	{
		return cautionMax;
	}
}
