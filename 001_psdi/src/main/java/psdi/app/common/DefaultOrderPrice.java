package psdi.app.common;

/**
 * The default price an order line's item is priced at; a material request line set keeps one
 * (MRLineSet.getPriceObject()).
 */
public class DefaultOrderPrice
{
	/**
	 * Has no fields, and the constructor sets nothing.
	 */
	public DefaultOrderPrice()
	{
	}
}
