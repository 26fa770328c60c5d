package psdi.webclient.system.beans;

/**
 * Hears when a data bean's data (values, current row) or structure (its rows) change.
 */
public interface DataBeanListener
{
	/**
	 * The speaker is the bean whose values or current row changed.
	 */
	public void dataChangedEvent(DataBean speaker);

	public void structureChangedEvent(DataBean speaker);
}
