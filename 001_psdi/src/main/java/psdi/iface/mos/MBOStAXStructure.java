package psdi.iface.mos;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Writes the records of an XML reply, each as its key values, inside the set element of the
 * structure (or of the record's object). The state tells the record's place: 1 first, 2 middle,
 * 3 last, 4 the only one; the first opens the set element and the last closes it.
 */
public class MBOStAXStructure
{
	public void serializeMboAsKeySet(XMLStreamWriter writer, MboRemote mbo, int state, String[] keys, String setName)
			throws MXException, RemoteException
	{
		try
		{
			// A record in state 2 writes neither the start nor the end of the set element, so a 1
			// must come before it and a 3 after it, or the XML is unbalanced.
			if (state == 1 || state == 4)
				writer.writeStartElement(setName + "Set");
			writer.writeStartElement(mbo.getName());
			for (String key : keys)
			{
				writer.writeStartElement(key);
				// A null key still gets its element, left empty, so every record lists all keys in
				// the given order.
				if (!mbo.isNull(key))
					writer.writeCharacters(mbo.getString(key));
				writer.writeEndElement();
			}
			writer.writeEndElement();
			if (state == 3 || state == 4)
				writer.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new psdi.util.MXApplicationException("iface", "xmlstrm", e);
		}
	}

	public void serializeMboAsKeySet(XMLStreamWriter writer, MboRemote mbo, int state, String[] keys)
			throws MXException, RemoteException
	{
		// The set element is named after the record's object, for example a PO record opens POSet.
		serializeMboAsKeySet(writer, mbo, state, keys, mbo.getName());
	}
}
