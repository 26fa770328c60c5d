package psdi.webclient.system.controller;

import psdi.util.MXApplicationException;
import psdi.webclient.system.beans.DataBean;

/**
 * The action of the event asks for an electronic signature (its signature option is e-signature
 * enabled): the event is held until the user signs.
 */
public class ESigLoginException extends MXApplicationException
{
	private WebClientEvent event;
	private String sigOption;
	private DataBean bean;

	/**
	 * The event and bean are kept so the held event can be taken up again after signing. The
	 * option is the message's only parameter.
	 */
	public ESigLoginException(WebClientEvent event, String sigOption, DataBean bean)
	{
		super("signature", "esigrequired", new Object[] { sigOption });
		this.event = event;
		this.sigOption = sigOption;
		this.bean = bean;
	}

	public WebClientEvent getEvent()
	{
		return event;
	}

	public String getSigOption()
	{
		return sigOption;
	}

	public DataBean getBean()
	{
		return bean;
	}
}
