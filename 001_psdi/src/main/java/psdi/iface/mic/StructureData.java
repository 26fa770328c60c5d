package psdi.iface.mic;

import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;

/**
 * The data of an integration message of an object structure: the structure's name and, until they
 * are parsed, the message's bytes; the records are reached as structure objects.
 * <p>
 * The message holds a list of primary records; one of them is the current position, and within it
 * one object (the record or one of its child records) is current: every read and write of the
 * current data goes to that object.
 */
public class StructureData extends StructureObject
{
	/** The object structure of the message. */
	protected String osName = null;

	/** The message as it came, before it is parsed. */
	protected byte[] byteData = null;

	/** The primary records of the message, in order. */
	protected List<StructureObject> primaryObjects = new ArrayList<StructureObject>();

	/** The primary record at the current position. */
	protected StructureObject primaryObject = null;

	/** The object the current data is read from and written to. */
	protected StructureObject currentObject = null;

	protected String primaryObjectName = null;
	protected String rootName = null;
	protected String transLanguage = null;
	protected String language = null;
	protected boolean patch = false;

	/** The non-persistent business object the primary record was written to, if any. */
	protected MboRemote realMbo = null;

	/** The business object of the current record kept from an earlier edit, if any. */
	protected MboRemote mboFromMemory = null;

	public StructureData()
	{
	}

	/**
	 * The records of an XML message of the structure: the root (its name the message type and the
	 * structure, with the language of its content) holds the structure's set, whose elements are
	 * the primary records.
	 */
	public StructureData(org.jdom.Document doc, String osName) throws psdi.util.MXException
	{
		org.jdom.Element root = doc.getRootElement();
		this.osName = osName;
		rootName = root.getName();
		transLanguage = root.getAttributeValue("transLanguage");
		currentNamespacePrefix = root.getNamespacePrefix();
		currentNamespaceURI = root.getNamespaceURI();
		// Taken from the structure's definition, not from the message.
		primaryObjectName = psdi.iface.mos.ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo().getObjectName();
		// Only two levels are read: each root child is a set and each of its children is a primary
		// record. No position is chosen here, so until setCurrentPosition is called getAction
		// gives "" and isActionNull gives true.
		for (Object set : root.getChildren())
			for (Object record : ((org.jdom.Element) set).getChildren())
				primaryObjects.add(new StructureObject((org.jdom.Element) record));
	}

	@Override
	public StructureObject getCurrentObject()
	{
		// With no current object, reads and writes go to this structure itself.
		return currentObject == null ? this : currentObject;
	}

	public void setAsCurrent(StructureObject object)
	{
		currentObject = object;
	}

	public List getPrimaryObjectList()
	{
		// This is the live list, not a copy: changes made through it change the message's records.
		return primaryObjects;
	}

	/** A self-referencing structure lists its records in the same way. */
	public List getHierarchyObjectList()
	{
		return getPrimaryObjectList();
	}

	public void setCurrentPosition(int position)
	{
		// A position outside 0 to size-1 throws IndexOutOfBoundsException. Moving also makes the
		// new primary record current, so any child record that was current is dropped.
		primaryObject = primaryObjects.get(position);
		currentObject = primaryObject;
	}

	/** Ends the previous record: what was kept of it does not carry over to the next one. */
	public void breakObjectStructure()
	{
		// Both must be cleared between records, or the next record would reuse the business
		// objects of the previous one.
		realMbo = null;
		mboFromMemory = null;
	}

	/** The action of the primary record at the current position, "" if none. */
	public String getAction()
	{
		return primaryObject == null ? "" : primaryObject.getCurrentAction();
	}

	/** True when the primary record at the current position gives no action. */
	public boolean isActionNull()
	{
		return primaryObject == null || primaryObject.isCurrentActionNull();
	}

	public StructureObject getPrimaryObjectAsObject()
	{
		return primaryObject;
	}

	public String getPrimaryObjectName()
	{
		return primaryObjectName;
	}

	public String getRootName()
	{
		return rootName;
	}

	public String getTransLanguage()
	{
		return transLanguage;
	}

	public String getLanguage()
	{
		return language;
	}

	public boolean isPatch()
	{
		return patch;
	}

	public MboRemote getMboFromMemory()
	{
		return mboFromMemory;
	}

	/** The non-persistent object behind the record of the given structure object, if any. */
	public MboRemote getRealMbo(String objectName)
	{
		// The name is not consulted: the same object is returned for every name.
		return realMbo;
	}

	public void setRealMbo(MboRemote mbo)
	{
		realMbo = mbo;
	}
}
