package psdi.common.erm;

import psdi.util.MXException;

/**
 * An error on an attribute of a record (the attribute, its object and the error), until it is
 * invalidated.
 */
public class ERMAttributeError
{
	private Object attribute;
	private MXException error;

	public ERMAttributeError(Object attribute, MXException error)
	{
		this.attribute = attribute;
		this.error = error;
	}

	/**
	 * The attribute in error; null once invalidated.
	 */
	public Object getAttribute()
	{
		return attribute;
	}

	public MXException getError()
	{
		return error;
	}

	/**
	 * Only the attribute is cleared and the error stays readable, so a null getAttribute() marks
	 * an invalidated error.
	 */
	public void invalidate()
	{
		attribute = null;
	}
}
