package psdi.app.signature;

import java.io.Serializable;

import psdi.security.UserInfo;

/**
 * An entry of a menu (MAXMENU): a module, a header or an app, with its position.
 */
public class MaxMenuInfo implements Serializable
{
	private final String elementType;
	private final String keyValue;
	private final String headerDescription;
	/**
	 * Position orders the entry in the menu; subPosition orders it within that.
	 */
	private final int position;
	private final int subPosition;

	public MaxMenuInfo(String elementType, String keyValue, String headerDescription, int position, int subPosition)
	{
		this.elementType = elementType;
		this.keyValue = keyValue;
		this.headerDescription = headerDescription;
		this.position = position;
		this.subPosition = subPosition;
	}

	public String getElementType()
	{
		return elementType;
	}

	public String getKeyValue()
	{
		return keyValue;
	}

	/**
	 * The user is not used; the stored text is returned.
	 */
	public String getHeaderDescription(UserInfo userInfo)
	{
		return headerDescription;
	}

	/**
	 * The description of a module entry.
	 */
	public String getDescription()
	{
		// Returns the same field as getHeaderDescription.
		return headerDescription;
	}

	public int getPosition()
	{
		return position;
	}

	public int getSubPosition()
	{
		return subPosition;
	}
}
