package psdi.common.xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.NodeList;

/**
 * Evaluates an XPath expression, with namespace prefixes, on a JDOM element.
 */
public class XPathEvaluator
{
    private String expression;
    private Map<String, String> namespaces;

    public XPathEvaluator(String expression, Map<String, String> namespaces)
    {
        this.expression = expression;
        this.namespaces = namespaces;
    }

    /**
     * An evaluator whose namespace prefixes are those declared on the element (a record of a
     * structure; the script binding hands it in).
     */
    public XPathEvaluator(String expression, Element element)
    {
        this.expression = expression;
        this.namespaces = new HashMap<String, String>();
        if (element == null)
            return;
        namespaces.put(element.getNamespacePrefix(), element.getNamespaceURI());
        for (Object ns : element.getAdditionalNamespaces())
            namespaces.put(((Namespace) ns).getPrefix(), ((Namespace) ns).getURI());
    }

    /**
     * The elements the expression selects from the element: the element's own JDOM elements, so
     * what is set on them is set in the element.
     */
    public List getMatchingContents(Element element) throws Exception
    {
        Element copy = (Element) element.clone();
        org.w3c.dom.Document dom = new DOMOutputter().output(new Document(copy));
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext()
        {
            public String getNamespaceURI(String prefix)
            {
                String uri = namespaces == null ? null : namespaces.get(prefix);
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            public String getPrefix(String uri)
            {
                return null;
            }

            public Iterator getPrefixes(String uri)
            {
                return null;
            }
        });
        NodeList nodes = (NodeList) xp.evaluate(expression, dom.getDocumentElement(), XPathConstants.NODESET);
        ArrayList<Element> l = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof org.w3c.dom.Element)
                l.add(sameIn(element, dom.getDocumentElement(), nodes.item(i)));
        return l;
    }

    /**
     * The element of the JDOM tree whose place under it is that of the node under the DOM copy's
     * root.
     */
    private static Element sameIn(Element element, org.w3c.dom.Node root, org.w3c.dom.Node node)
    {
        if (node == root)
            return element;
        int index = 0;
        for (org.w3c.dom.Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling())
            if (n instanceof org.w3c.dom.Element)
                index++;
        return (Element) sameIn(element, root, node.getParentNode()).getChildren().get(index);
    }
}
