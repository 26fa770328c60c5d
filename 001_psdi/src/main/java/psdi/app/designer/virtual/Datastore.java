package psdi.app.designer.virtual;

import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.util.MXException;

/**
 * A data store of an app's presentation: its element, written back as XML when the app is
 * exported.
 */
public class Datastore extends NonPersistentMbo
{
	/**
	 * The element is kept whole so getXML writes it back unchanged; only its id is copied to a
	 * field.
	 */
	private Element element;

	public Datastore(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	void setElement(Element element) throws MXException, RemoteException
	{
		this.element = element;
		// An element without an id attribute gives "" here.
		setValue("id", element.getAttribute("id"), 11L);
	}

	/**
	 * The data store's element as XML.
	 */
	public String getXML()
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// No XML declaration, so the output can sit inside a larger document.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(element), new StreamResult(out));
			// The leading newline puts the element on a line of its own.
			return "\n" + out;
		}
		catch (Exception e)
		{
			// Transformer failures are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
