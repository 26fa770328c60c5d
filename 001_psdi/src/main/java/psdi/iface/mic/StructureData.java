package psdi.iface.mic;

/**
 * The data of an integration message of an object structure: the structure's name and, until they
 * are parsed, the message's bytes; the records are reached as structure objects.
 */
public class StructureData extends StructureObject
{
	/** The object structure of the message. */
	protected String osName = null;

	/** The message as it came, before it is parsed. */
	protected byte[] byteData = null;
}
