package com.ibm.tivoli.maximo.integrity;

import com.ibm.tivoli.maximo.dbmanage.MaximoMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * What a Report says: a message at a level, and the list of items (names, or messages of their
 * own) it is about.
 */
public class ICMessage
{
	private Level level;
	private MXException message;
	/**
	 * Items are Strings or MXExceptions; getText prints the exceptions as message text.
	 */
	private List<Object> list = new ArrayList<Object>();

	public ICMessage(Level level, MXException message)
	{
		this.level = level;
		this.message = message;
	}

	/**
	 * A message of the configdb group.
	 */
	public ICMessage(Level level, String key)
	{
		// The message has no parameters.
		this(level, new MXApplicationException(ICConstants.CONFIGDB, key));
	}

	/**
	 * The level follows the last letter of the message's id in MAXMESSAGES (W a warning, I
	 * information); any other message is an error.
	 */
	public ICMessage(MXException message)
	{
		this(levelOf(message), message);
	}

	private static Level levelOf(MXException message)
	{
		String[] row = MaximoMessage.getMaximoMessage().getIdAndText(message.getErrorGroup(), message.getErrorKey());
		// A message not found in MAXMESSAGES is an error.
		String id = row == null ? null : row[0];
		if (id != null && id.endsWith("W"))
			return Level.WARN;
		if (id != null && id.endsWith("I"))
			return Level.INFO;
		return Level.ERROR;
	}

	public void addToList(String item)
	{
		list.add(item);
	}

	public void addToList(MXException item)
	{
		list.add(item);
	}

	public void addToList(Collection<?> items)
	{
		// The items are added as they are; getText prints any that are not Throwables with
		// String.valueOf.
		list.addAll(items);
	}

	public Level getLevel()
	{
		return level;
	}

	public MXException getMessage()
	{
		return message;
	}

	public List<Object> getList()
	{
		return list;
	}

	/**
	 * The message text followed by one indented line per item.
	 */
	public String getText()
	{
		MaximoMessage mm = MaximoMessage.getMaximoMessage();
		StringBuilder sb = new StringBuilder(mm.getMessage(message));
		for (Object item : list)
			sb.append("\n\t").append(item instanceof Throwable ? mm.getMessage((Throwable) item) : String.valueOf(item));
		return sb.toString();
	}
}
