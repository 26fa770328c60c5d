package psdi.app.signature;

import java.io.Serializable;

/**
 * One signature option of an application (a SIGOPTION row): its name, description and whether
 * using it asks for an electronic signature.
 */
public class SigOptionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are final, so an instance never changes after construction.
	 */
	private final String optionName;
	private final String description;
	private final boolean esigEnabled;

	/**
	 * esigEnabled is true when SIGOPTION.ESIGENABLED is non-null and not zero.
	 */
	public SigOptionInfo(String optionName, String description, boolean esigEnabled)
	{
		this.optionName = optionName;
		this.description = description;
		this.esigEnabled = esigEnabled;
	}

	public String getOptionName()
	{
		return optionName;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isEsigEnabled()
	{
		return esigEnabled;
	}
}
