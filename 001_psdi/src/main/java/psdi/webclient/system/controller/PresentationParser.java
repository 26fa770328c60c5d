package psdi.webclient.system.controller;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Reads an app's presentation XML: the app's id, its labels (the label properties of each
 * control, by control id) and the XML without them, as it is stored.
 */
public class PresentationParser
{
	String xml;
	private Document doc;
	private Map<IdProperty, String> labels = new LinkedHashMap<IdProperty, String>();

	public PresentationParser(String xml) throws Exception
	{
		this.xml = xml;
		doc = WebClientRuntime.loadDOM(xml);
		// Covers every element, at any depth, in document order. Elements without an id are
		// skipped, so their label attributes stay in the XML.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			Element e = (Element) all.item(i);
			String id = e.getAttribute("id");
			if (id.length() == 0)
			{
				continue;
			}
			for (String property : PresentationLoader.MAXLABELS_PROPERTIES_SET)
			{
				if (e.hasAttribute(property))
				{
					// A later element with the same id and property replaces the text but keeps
					// the first one's place in the order.
					labels.put(new IdProperty(id, property), e.getAttribute(property));
				}
			}
		}
	}

	/**
	 * The id of the app (or library) the presentation defines.
	 */
	public String getApplication()
	{
		// Empty when the root element has no id attribute.
		return doc.getDocumentElement().getAttribute("id");
	}

	public Map<IdProperty, String> getLabels()
	{
		return labels;
	}

	/**
	 * The presentation without its XML declaration and with its labels emptied (they are kept in
	 * MAXLABELS; an export writes them back in their places, PresentationLoader.writeFormattedXML).
	 */
	public String getTrimmedXML() throws Exception
	{
		// A deep copy is emptied, so the parsed document and getLabels keep their texts.
		Document copy = (Document) doc.cloneNode(true);
		NodeList all = copy.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			Element e = (Element) all.item(i);
			if (e.getAttribute("id").length() > 0)
			{
				for (String property : PresentationLoader.MAXLABELS_PROPERTIES_SET)
				{
					if (e.hasAttribute(property))
					{
						// Emptied, not removed, so the attribute keeps its place for the export to
						// fill back in.
						e.setAttribute(property, "");
					}
				}
			}
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(copy), new StreamResult(out));
		return out.toString();
	}
}
