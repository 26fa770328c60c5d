package psdi.iface.mos;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the XML reply of an inbound object structure message as a stream: the root element with
 * its common attributes, the records, and the end.
 */
public class StAXUtil
{
	public static XMLStreamWriter initalizeStAX(OutputStream out) throws XMLStreamException
	{
		return XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
	}

	/** Starts the document and its root element. */
	public static void createHeaderElements(XMLStreamWriter writer, String rootName) throws XMLStreamException
	{
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement(rootName);
	}

	/** When the reply was made and the language of its content. */
	public static void setCommonContentAttributes(XMLStreamWriter writer, String langCode) throws XMLStreamException
	{
		writer.writeAttribute("creationDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
		if (langCode != null)
			writer.writeAttribute("transLanguage", langCode);
	}

	/** Closes the root element and, if asked, the document. */
	public static void createTailElements(XMLStreamWriter writer, boolean endDocument) throws XMLStreamException
	{
		writer.writeEndElement();
		if (endDocument)
			writer.writeEndDocument();
		writer.flush();
	}
}
