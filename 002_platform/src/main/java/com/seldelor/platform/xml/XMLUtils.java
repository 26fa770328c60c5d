package com.seldelor.platform.xml;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.Guid;
import com.seldelor.platform.model.InterfaceIntrospector;
import com.seldelor.platform.model.ModelObject;
import com.seldelor.platform.util.Base64Encoder;
import com.seldelor.platform.util.ModelFactory;
import com.seldelor.platform.util.Props;
import com.seldelor.platform.xml.messages.PlatformXmlLocalizedMessages;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts model objects to Collation XML and back.
 */

public class XMLUtils
{
    private static final Logger log_ =
        LogFactory.getLogger(XMLUtils.class);

    static public final int DEFAULT_INDENT = 4;
    /** A reserved word as prefix for the namespace */
    static public final String PREFIX  = "coll";
    static public final String NAMESPACE = "urn:www-collation-com:1.0";

    /** Stores a class -> list of strings map that describe the
        members of the annotated class. */
    private static HashMap metaMap_ = null;
    /** Stores the Class.member keys of fields that are blobs; these are
        written as CDATA sections in the XML. */
    private static HashMap blobMap_ = null;
    /** Collation XML document. */
    private Document doc_;
    /** Counts the elements created. */
    private int count_;
    /** Tracks link GUIDs (i.e. objects that have appeared before in the XML). */
    private HashMap idMap_ = null;
    // Matches character references and characters that are invalid in XML
    private static final Pattern xmlFilter_ =
        Pattern.compile("&#x0*(?:1|2|3|4|5|6|7|8|b|B|c|C|e|E|f|F|10|11|12|13|14|15|16|17|18|19|1a|1A|1b|1B|1c|1C|1d|1D|1e|1E|1f|1F|d800|D800|dfff|DFFF|fffe|FFFE|ffff|FFFF);|[\\000-\\010]|[\\013-\\014]|[\\016-\\037]|[\\0177-\\0237]");
    private static final String Copyright =
"\n\nLicensed Materials - Property of Sample Vendor\n" +
"5724-N55\n" +
"(C)Copyright Sample Vendor 2006, 2007.\n" +
"All Rights Reserved.\n" +
"US Government Users Restricted Rights - Use, duplication \n" +
"or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

    /** Current array index. */
    private int ix_;
    /** The element name of the object(s) being processed (e.g.<i>Topology</i>). */
    private String title_;
    /** The model objects being converted into XML. */
    private ModelObject[] model_;
    /** An option parameter: specifies whether the model objects are destroyed as they are serialized to XML. */
    private boolean destroyModelAfterFill_ = false;
    /** An optional list of attributes to limit to. */
    private String[] attribs_;
    /** Number of descendants that an object serializes. */
    private int depth_;
    /** Maximum number of objects allowed to serialize into an Element (or collection <tt>&lt;results&gt;</tt> element. */
    private int max_objs_;
    /** Controls when to run GC. */
    private int gc_count_;
    /** Number of columns to indent. */
    private int indent_ = DEFAULT_INDENT;
    /** Flag indicating whether we are exporting data or merely representing the model data.  In this mode, avoid anything that might cause problems reloading from the XML. */
    private boolean exportMode_;
    /** Expands attribute values while they are serialized. */
    private OIDExpander autofill_;
    /** An optional map for suppressing certain attributes of model objects. */
    private HashMap suppressList_;
    /** Set while a Segment below an L2Interface is serialized, so that no deeper children are appended. */
    private boolean doNotAppendChild_ = false;
    /** Force GC operations at times */
    private static boolean gcEnabled_ = Props.getBooleanProperty(
        "com.seldelor.platform.xml.gcEnabled", false);
    private static boolean showLeafLastMtime_ = Props.getBooleanProperty(
        "com.seldelor.platform.xml.showLeafLastMtime", false);
    private static boolean recurseSegment_ = Props.getBooleanProperty(
        "com.seldelor.platform.xml.recurseSegment", false);

    private static HashMap ignoreMap_ = new HashMap(6);

    private static final int GC_COUNT = 100000;

    static {
        ignoreMap_.put("guid", "");
        ignoreMap_.put("createdBy", "");
        ignoreMap_.put("objectName", "");
        ignoreMap_.put("allAttributes", "");
        ignoreMap_.put("lastModifiedTime", "");
        ignoreMap_.put("lastModifiedBy", "");
    }

    private static final Runtime runtime_ = Runtime.getRuntime();

    private static String sourceName_ = null;

    /**
     * Errors and fatal errors are recorded on the handler. Warnings only go to printError.
     */
    private class Validator extends DefaultHandler {
        public boolean validationError = false;
        public SAXParseException saxParseException = null;

        public void error(SAXParseException exception)
            throws SAXException {
            printError("Error", exception);
            validationError = true;
            saxParseException = exception;
        }

        public void fatalError(SAXParseException exception)
            throws SAXException {
            printError("Fatal Error", exception);
            validationError = true;
            saxParseException = exception;
        }

        public void warning(SAXParseException exception)
            throws SAXException {
            printError("Warning", exception);
        }

        public void printError(String msg, SAXParseException ex) {
        }
    }

    /**
     * A member name paired with its value, which may be null, collected in member order for
     * writing.
     */
    private class AttrVal
    {
        AttrVal(String name, Object value) {
            name_ = name;
            value_ = value;
        }

        String getName() {
            return name_;
        }

        Object getValue() {
            return value_;
        }

        String name_;
        Object value_;
    }

    /**
     * Creates a Collation XML file from a DOM. Provided so that users can
     * manipulate the DOM and create collation XML from it.
     *
     * @param doc a DOM.
     */
    public XMLUtils(Document doc)
    {
        doc_ = doc;
    }

    /**
     * Creates an instance without a document.
     */
    public XMLUtils()
    {
        doc_ = null;
    }

    /**
     * Creates a Collation XML file from a string.
     * @param xml the collation xml representation in a string buffer
     */
    public XMLUtils(String xml) throws XMLException
    {
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing reads only the given string.
        InputSource src = new InputSource(new StringReader(xml));
        DOMParser parser = new DOMParser();
        try{
            // Do not resolve external entities or DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Validator handler = new Validator();
            parser.setErrorHandler(handler);
            parser.parse(src);
            if (handler.validationError){
            }
        }
        catch(Exception e){
            throw new XMLException(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.1"), e);
        }
        // The document is taken only after a parse that threw no exception. Errors reported
        // through the Validator alone do not stop construction.
        doc_ = parser.getDocument();
    }

    /**
     * The class of the object (e.g. <i>Topology</i>) is automatically
     * concluded when the objects are scanned: use this subclass of ModelObject
     * to help determine what is important from the collation model.
     *
     * @param model the list of model objects being searched.  Members of the array are set to <tt>null</tt>
     * once serialized if {@link #setDestroyModelAfterFill(boolean)} is enabled.
     * @param title the element name for each object; deduced from the first object if empty.
     * @param depth the number of levels deep to show children of the object.
     * @param maxItems the number of items to serialize in the <tt>&lt;results&gt;</tt> collection element.
     * @param attribs a list of attributes (e.g. <tt>allAttributes</tt>) of which to limit the serialization to.
     * @param trans expands attribute values during serialization.
     * @param suppressList specifies classes and optional members to suppress.
     * @throws XMLException a conversion error or logic error occurred.
     */
    public XMLUtils(ModelObject[] model, String title, int depth, int maxItems, String[] attribs, OIDExpander trans, HashMap suppressList)
        throws XMLException
    {
        init(model, title, depth, maxItems, attribs, trans, false, suppressList);
    }


    /**
     * The class of the object (e.g. <i>Topology</i>) is automatically
     * concluded when the objects are scanned: use this subclass of ModelObject
     * to help determine what is important from the collation model.
     *
     * @param model the list of model objects being searched.  Members of the array are set to <tt>null</tt>
     * once serialized if {@link #setDestroyModelAfterFill(boolean)} is enabled.
     * @param title the element name for each object; deduced from the first object if empty.
     * @param depth the number of levels deep to show children of the object.
     * @param maxItems the number of items to serialize in the <tt>&lt;results&gt;</tt> collection element.
     * @param attribs a list of attributes (e.g. <tt>allAttributes</tt>) of which to limit the serialization to.
     * @param trans expands attribute values during serialization.
     * @throws XMLException a conversion error or logic error occurred.
     */
    public XMLUtils(ModelObject[] model, String title, int depth, int maxItems, String[] attribs, OIDExpander trans)
        throws XMLException
    {
        init(model, title, depth, maxItems, attribs, trans, false, null);
    }


    /**
     * Performs model to XML, special exporting purposes
     * @param model an array of model objects to export
     * @param depth the number of levels deep to export
     * @throws XMLException if marshalling errors occur
     */
    public XMLUtils(ModelObject[] model, int depth)
        throws XMLException
    {
        init(model, null, depth, -1, null, null, true, null);
    }

    /**
     * Creates a document holding a single model object, marked with the given
     * array index.
     *
     * @param model the model object to serialize.
     * @param depth the number of levels deep to show children of the object.
     * @param ix the array index written for the object.
     * @param attribs a list of attributes (e.g. <tt>allAttributes</tt>) of which to limit the serialization to.
     * @param trans expands attribute values during serialization.
     * @throws XMLException a conversion error or logic error occurred.
     */
    public XMLUtils(ModelObject model, int depth, int ix, String[] attribs, OIDExpander trans)
        throws XMLException
    {
        init(new ModelObject[] { model }, null, depth, 1, attribs, trans, false, null);
        // This document's root is the object element itself rather than a results element, and its
        // array attribute is written as ix unchanged, without the +1 that fillDoc applies.
        doc_ = new DocumentImpl();
        gc_count_ = 0;
        count_ = 0;
        ix_ = ix;
        Element item = modelToDom(model, title_, depth_);
        item.setAttribute("array", "" + ix_);
        doc_.appendChild(item);
        log_.debug("Doc created, # elements used:" + count_);
    }


    /**
     * Fills document in incremental fashion
     * @return <code>true</code> if further filling possible, <code>false</code> otherwise
     * @throws XMLException if marshalling errors occur.
     */
    public boolean next()
        throws XMLException
    {
        return fillDoc();
    }


    /**
     * Initializes the object.
     * @param model the model objects to search.
     * @param title the class name of the model objects (e.g. <tt>Topology</tt>).
     * @param depth the number of descendants into each model object to export.
     * @param max_objs the maximum number of objects to export.
     * @param attribs the list of attributes (e.g. <tt>allAttributes</tt>) to export.
     * @param trans expands attribute values during serialization.
     * @param doFill specifies if <tt>true</tt> the document should be expanded immediately after initialization.
     * @param suppressList optional map of objects and attributes to totally suppress serialization
     * @throws XMLException a conversion error or logic error occurred.
     */
    private void init(ModelObject[] model, String title, int depth,
                      int max_objs, String[] attribs, OIDExpander trans, boolean doFill,
                      HashMap suppressList)
        throws XMLException
    {
        count_ = 0;
        gc_count_ = 0;
        ix_ = 0;
        exportMode_ = false;
        indent_ = DEFAULT_INDENT;
        // idMap_ is rebuilt on every init, so LINK references only point to objects written by
        // this instance.
        idMap_ = new HashMap(1000);
        autofill_ = trans;
        suppressList_ = suppressList;

        // A negative depth turns on export mode and disables indenting. Since depth - 1 never
        // reaches 0 from a negative start, export traversal has no depth limit. Only idMap_, which
        // turns repeated objects into LINK elements, stops it from looping on shared or cyclic
        // references.
        if (depth < 0) {
            exportMode_ = true;
            indent_ = 0;
        }
        log_.debug("-- init: model size:" + model.length +
                   ", title:" + title +
                   ", fetch size:" + max_objs + ", depth: " + depth);

        if ((title == null || title.trim().length() == 0) &&
            model.length > 0) {
            // Auto-deduce the proper class name for the ModelObject
            title = InterfaceIntrospector.
                getModelObjectInterface(model[0]).getName();
        }
        title_ = title;
        if (title_ != null) {
            int i = title.lastIndexOf(".");
            if (i > 0) {
                title_ = title.substring(i+1);
            }
        }
        depth_ = depth;
        max_objs_ = max_objs;
        model_ = model;
        attribs_ = attribs;
        if (doFill) {
            fillDoc();
        }
    }

    /**
     * Specifies whether the model objects are destroyed after serialization to XML.
     * @param destroy if <tt>true</tt> all objects are destroyed after they are serialized to XML.  This
     * makes the array objects invalid and should only be used when no longer using the original model objects.
     */
    public void setDestroyModelAfterFill(boolean destroy)
    {
        destroyModelAfterFill_ = destroy;
    }


    /**
     * Transfers the model objects into a Collation XML document.
     * @return <code>true</code> if the document was filled, <code>false</code> if no modifications were done to the document.
     * @throws XMLException a scanning operation failed.
     */
    private boolean fillDoc()
        throws XMLException
    {
        // Once every model object has been consumed this returns false and leaves the previous
        // document in place. Callers of next() loop until it returns false.
        if (ix_ >= model_.length) {
            return false;
        }
        doc_ = new DocumentImpl();
        Element docItem = doc_.createElement("results");

        gc_count_ = 0;
        count_ = 0;
        while (ix_ < model_.length &&
               (max_objs_ <= 0 || count_ <= max_objs_)) {
            ModelObject obj = model_[ix_];
            if (obj != null) {
                Element item = modelToDom(obj, title_, depth_);
                if (destroyModelAfterFill_) {
                    model_[ix_] = null;
                }

                // Array positions are 1-based and match the object's place in the whole model
                // array, not in this batch, so batches after the first carry on the numbering.
                item.setAttribute("array", "" + (ix_+1));
                docItem.appendChild(item);
            }
            ix_++;
        }
        doc_.appendChild(docItem);
        log_.debug("Doc created, # elements used:" + count_);
        return true;
    }

    /**
     * Gathers all important elements of the model object and shoves them into a
     * DOM structure.
     *
     * @param obj the model object to translate into XML
     * @param name the element name
     * @param depth the depth of the traversal
     * @return an XML node.
     * @throws XMLException a conversion error or logic error occurred.
     */

    private Element modelToDom(ModelObject obj, String name, int depth)
        throws XMLException
    {
        Guid pid = null;
        Element item = doc_.createElement(name);
        Element item2 = null;
        String parent = "parent";
        count_++;
        gc_count_++;

        // Every GC_COUNT (100000) elements, runGC is tried. It only does work when the gcEnabled
        // property is set, and any failure is ignored so serialization goes on.
        if (gc_count_ > GC_COUNT) {
            try { runGC(); gc_count_ = 0; }
            catch(Exception e) {};
        }

        // Turn attributes to xml values.
        // First, create object id, integers, strings, etc.

        Guid oid = getObjectId(obj);

        if (oid != null) {
            try {
                item.setAttribute("guid", "" + oid);
            } catch (Exception ex) {
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.2"), ex);
            }
        }
        // Leaf elements (depth 0) get no lastModified attribute unless the showLeafLastMtime
        // property is set. A time of -1, meaning unset, is never written.
        if (depth != 0 || showLeafLastMtime_) {
            long lastMod = getLastModified(obj);

            try {
                if (lastMod >= 0) {
                    item.setAttribute("lastModified", "" + lastMod);
                }
            } catch (Exception ex) {
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.3"), ex);
            }
        }
        // The parent guid is found before the export LINK check, so even a LINK element still
        // carries its parent attribute.
        pid = setParentId(item, obj);


        // Object identification
        String cls = InterfaceIntrospector.getModelObjectInterface(obj).getName();
        item.setAttribute("xsi:type", PREFIX + ":" + cls);

        // In export mode, an object that has already been written is
        // only written again as a LINK to its guid.
        if (exportMode_) {
            // The guid key is the string form of the Guid, so the same object met again, through
            // any path, comes out as a LINK element with only its identity attributes.
            if (idMap_.get("" + oid) != null) {
                item.setAttribute("LINK", "" + oid);
                return item;
            }
            // The object is registered before its members are walked, so a reference back to it
            // from a descendant becomes a LINK instead of recursing.
            idMap_.put("" + oid, obj);
        }
        // At depth 0 only guid, lastModified, parent and xsi:type are written, with no member
        // elements.
        if (depth == 0) {
            return item;
        }
        ArrayList attributes = getMembers(obj);

        if (exportMode_) {
            //
            // Add cdm source
            //
            setCDMSource(item);
        }

        // Check for array or list.

        for (int j = 0; j < attributes.size(); j++) {
            AttrVal attr = (AttrVal) attributes.get(j);
            String key = attr.getName();
            Object value = attr.getValue();

            // Ignore some attributes
            if (ignoreMap_.containsKey(key) ||
                isSuppressed(obj, key)) {
                continue;
            }
            // The parent is only written in export mode, and only
            // when it has not been serialized yet.
            if (parent.compareToIgnoreCase(key) == 0 &&
                (!exportMode_ || idMap_.get("" + pid) != null)) {
                continue;
            }
            if (value != null) {
                if (value instanceof ModelObject) {
                    if (!isSuppressed(value, null)) {
                        ModelObject mo = (ModelObject) value;
                        String valClassName = InterfaceIntrospector.getModelObjectInterface(mo).getName();

                        // A Segment under an L2Interface is limited to one level unless the
                        // recurseSegment property is set. While doNotAppendChild_ is true, any
                        // model-object member inside that Segment is dropped entirely instead of
                        // being written at a lower depth. The flag is cleared right after, so
                        // siblings are not affected.
                        if (!recurseSegment_ &&
                            cls.equals("com.seldelor.platform.model.topology.net.L2Interface") &&
                            valClassName.equals("com.seldelor.platform.model.topology.net.Segment")) {
                            // A Segment under an L2Interface is serialized only
                            // one level deep, without appending its children.
                            doNotAppendChild_ = true;
                            item.appendChild(modelToDom((ModelObject)value, key, 1));
                            doNotAppendChild_ = false;
                        } else if (! doNotAppendChild_) {
                            item.appendChild(modelToDom((ModelObject) value, key, depth - 1));
                        }
                    }
                } else if (value.getClass().isArray()) {
                    int length = Array.getLength(value);
                    for (int i = 0; i < length; i++) {
                        // Have to add items in a sequence.
                        Object innerValue = Array.get(value,i);
                        if (innerValue == null) {
                            // Set indeterminate null item in the array
                            item2 = doc_.createElement(key);
                            item2.setAttribute("array", "" + (i + 1));
                            item.appendChild(item2);
                        } else if (innerValue instanceof ModelObject) {
                            if (!isSuppressed(innerValue, null)) {
                                // Set indeterminate object in the array
                                ModelObject mo = (ModelObject) innerValue;
                                String valClassName = InterfaceIntrospector.getModelObjectInterface(mo).getName();
                                Element arrayItem = null;

                                if (!recurseSegment_ &&
                                    cls.equals("com.seldelor.platform.model.topology.net.L2Interface") &&
                                    valClassName.equals("com.seldelor.platform.model.topology.net.Segment")) {
                                    // A Segment under an L2Interface is serialized only
                                    // one level deep, without appending its children.
                                    doNotAppendChild_ = true;
                                    arrayItem = modelToDom((ModelObject)innerValue, key, 1);
                                    doNotAppendChild_ = false;

                                } else if (! doNotAppendChild_) {
                                    arrayItem = modelToDom((ModelObject) innerValue, key, depth - 1);
                                }
                                if (arrayItem != null) {
                                    arrayItem.setAttribute("array", "" + (i + 1));
                                    item.appendChild(arrayItem);
                                }
                            } else {
                                // The first suppressed model object in an array ends the whole
                                // array, so any elements after it are not written either.
                                break;
                            }
                        } else if (innerValue instanceof Byte){
                            // Handle blobs in base64 encoding only
                            // Serialize the entire array
                            item2 = doc_.createElement(key);
                            item2.appendChild(doc_.createCDATASection(
                                      Base64Encoder.encode((byte[])value)));

                            item.appendChild(item2);
                            break;
                        } else {
                            // Arrays of anything other than null entries, model objects or bytes
                            // cannot be written and fail the whole conversion.
                            throw new XMLException(
                                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.4"));
                        }
                    }
                } else {
                    // Don't duplicate the guid
                    if (!key.equals("guid")) {
                        item2 = doc_.createElement(key);
                        // Blob fields, as listed in blobMap_ under "interface.member", are written
                        // as CDATA. Both forms first have invalid XML character references and
                        // control characters removed.
                        if (isBlobField(cls, key)) {
                            item2.appendChild(doc_.createCDATASection(
                                      chopInvalidXMLHexStrings(value.toString())));
                        } else {
                            item2.appendChild(doc_.createTextNode(
                                      chopInvalidXMLHexStrings(value.toString())));
                        }
                        item.appendChild(item2);
                    }
                }
            } else {
                // A null member value is still written as an empty element, so readers can tell
                // null apart from an unset member, which gets no element at all.
                item2 = doc_.createElement(key);
                item.appendChild(item2);
            }
        }

        return item;
    }

    /**
     * Determines if the attribute is actually a blob.
     * @param cls the class name.
     * @param key the attribute name.
     */
    private boolean isBlobField(String cls, String key)
    {
        // Keys are the fully qualified interface name plus "." plus the member name. With no blob
        // map, nothing is treated as a blob.
        if (blobMap_ != null &&
            blobMap_.get(cls + "." + key) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the object is suppressed from serialization.
     * @param o the object in question.
     * @param attr the attribute of the object.
     */
    private boolean isSuppressed(Object o, String attr)
    {
        if (suppressList_ != null &&
            o instanceof ModelObject) {
            ModelObject obj = (ModelObject) o;
            Class c = InterfaceIntrospector.getModelObjectInterface(obj);
            Set keys = suppressList_.keySet();
            for (Iterator it=keys.iterator(); it.hasNext(); ) {
                Class cls = (Class) it.next();
                if (cls.isAssignableFrom(c)) {
                    // A null value in the suppress map suppresses the whole class, including when
                    // it appears as a member value. A non-null value suppresses only that one
                    // member, compared without case. A class matches if it is the key or a subtype
                    // of it.
                    String x = (String) suppressList_.get(cls);
                    if (attr == null || x == null) {
                        return true;
                    }
                    // Attribute specified to check
                    if (attr.equalsIgnoreCase(x)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Document toDom()
        throws XMLException
    {
        return doc_;
    }

    /**
     * Returns a string representation of the Collation XML.
     *
     * @return XML version of the model tree.
     * @throws XMLException a conversion error or logic error occurred.
     */
    public String toXml()
        throws XMLException
    {
        return toXml("results");
    }


    /**
     * Returns a string representation of the Collation XML.
     *
     * @param root an XML root value, traditionally "results"
     * @return XML version of the model tree.
     * @throws XMLException a conversion error or logic error occurred.
     */
    public String toXml(String root)
        throws XMLException
    {
        String res = null;
        if (doc_ == null) {
            return null;
        }
        OutputFormat format = new OutputFormat(doc_);

        // An indent of 0, as set for export, turns indenting off entirely, so the output has no
        // added line breaks.
        if (indent_ == 0) {
            format.setIndenting(false);
            format.setIndent(indent_);
        } else {
            format.setIndenting(true);
            format.setLineWidth(70);
            format.setIndent(indent_);
        }
        StringWriter stringOut = new StringWriter();
        XMLSerializer serial = new XMLSerializer(stringOut, format);

        try {
            serial.asDOMSerializer();
            serial.serialize(doc_.getDocumentElement());
            res = stringOut.toString();
            // The serializer writes a bare root tag. addHeader swaps it for one carrying the XML
            // declaration and the namespace declarations.
            res = addHeader(res, root);
            return res;
        } catch (Exception ex) {
            throw new XMLException(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.5"), ex);
        }
    }

    /**
     * Convert the XML document back to an array of model objects.
     * @return the object array equivalent.
     * @throws XMLException an error occurred during reconstruction of the array.
     */
    public ModelObject[] toModel()
        throws XMLException
    {
        return toModel(null, null);
    }

    /**
     * Convert the XML document back to an array of model objects.
     * @param oidMap a map containing both defined objects, and links.
     * @param oidClasses an array of classes requiring OIDs to be retained.
     * @return the object array equivalent.
     * @throws XMLException an error occurred during reconstruction of the array.
     */
    public ModelObject[] toModel(HashMap oidMap, Class[] oidClasses)
        throws XMLException
    {
        // Assumes that a Document object already exists

        if (doc_ == null) {
            throw new XMLException(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.6"));
        }
        // In case this object is reused to build up more objects,
        // create a clean OID list.
        idMap_ = new HashMap(1000);
        // Get root node:
        Node node = doc_.getDocumentElement();

        // The root node will have children.
        NodeList children = node.getChildNodes();

        // Go through the tree and convert nodes
        ArrayList v = new ArrayList(children.getLength());
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Whitespace text between top-level elements is skipped. Every other child must
            // declare a model class, or nodeToModel rejects it.
            if (child.getNodeType() == Node.TEXT_NODE) {
                // do nothing
            } else {
                //
                // We will pick up the class of the proper node here.
                // Note: arrays are handled between the parent and the
                // child nodes, and not at the returned object level.
                //
                Class cls = getDeclaredClass(child);
                v.add(nodeToModel(child, cls, oidMap, oidClasses, 1));
            }
        }

        ModelObject[] oarray = new ModelObject[v.size()];
        return (ModelObject[]) v.toArray(oarray);
    }

    /**
     * Recursively transfer a <i>node tree</i> (XML representation) into object model space.
     * @param node the node to extract.
     * @param cls the class type.
     * @param oidMap a list of OIDs
     * @param oidClasses a list of classes requiring OIDs
     * @param level the recursion level.
     * @return a model object.
     * @throws XMLException a conversion error or logic error occurred.
     */
    private ModelObject nodeToModel(Node node, Class cls,
                                    HashMap oidMap, Class[] oidClasses, int level)
        throws XMLException
    {
        if (cls == null) {
            throw new XMLException(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.7"));
        }
        Class cls2 = getDeclaredClass(node);
        // The class passed in must be the exact class declared on the node. A subclass or
        // interface match is not accepted.
        if (cls != cls2) {
            throw new XMLException(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.8"));
        }

        try {
            // Special special special field handling.
            // Arrays don't have any other distinctive nodes
            // we can sniff other than the delimiting node
            // (their enclosing collection's parent node) for
            // clues.
            ArrayList v = null;

            String id = findAttr(node, "guid");
            // A guid already seen in this document returns the same instance, so shared references
            // stay shared after reading.
            ModelObject link = (ModelObject) idMap_.get(id);
            if (link != null) {
                checkOidMap(oidMap, oidClasses, link, cls, id, level);
                return link;
            }

            // A LINK whose guid has not been defined earlier in document order cannot be resolved.
            // The full definition must come before any link to it.
            if (findAttr(node, "LINK") != null) {
                Object[] params = { id, cls };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.9", params));
            } else {
                ModelObject obj = null;
                obj = (ModelObject) ModelFactory.newInstance(cls);
                if (id != null) {
                    // The object is registered before its children are read, so a descendant's
                    // parent attribute or LINK can refer back to it.
                    obj.setGuid(new Guid(id));
                    idMap_.put(id, obj);
                }

                checkOidMap(oidMap, oidClasses, obj, cls, id, level);

                NodeList children = node.getChildNodes();
                int lastIndex = 0;
                Node prevChild = null;

                // Get all nodes under root
                for (int i = 0; i < children.getLength(); i++) {
                    ModelObject childObj = null;
                    String value = null;
                    Node child = children.item(i);
                    if (child == null) {
                        Object[] params = { child.getNodeName() };
                        throw new XMLException(
                            PlatformXmlLocalizedMessages.getFormattedString(
                                "PLATFORM.XML.E.10", params));
                    } else if (child.getNodeType() == Node.TEXT_NODE ||
                               child.getNodeType() == Node.COMMENT_NODE) {
                        // do nothing
                    } else {
                        Class childClass = getDeclaredClass(child);
                        if (childClass != null) {
                            // call nodeToModel recursively
                            childObj = nodeToModel(
                                child, childClass, oidMap, oidClasses, level + 1);
                        } else {
                            // String value is element value
                            value = getElementValue(child);
                        }
                        // Child elements belonging to one array arrive next to each other with
                        // rising indexes. A run ends when the index stops rising, or at a
                        // non-array child. For example, the indexes 1,2,3 and then 1 flush the
                        // first three as one array before the new run starts.
                        int j = getArrayIndex(child, childObj, cls, lastIndex);

                        // The collected run is assigned to the field named by the previous child,
                        // so array members of one field must not be interleaved with other
                        // elements.
                        if (lastIndex > 0 && lastIndex >= j) {
                            // dump value from array to object
                            Object[] marray = convert2Array(v, obj, prevChild);
                            setField(obj, prevChild, marray, null);
                            v = null;
                        }

                        if (j > 0) {
                            if (v == null) {
                                v = new ArrayList(10);
                            }
                            // Only model objects are collected. A null array entry, written as an
                            // empty element, adds a null slot.
                            v.add(childObj);
                        } else {
                            setField(obj, child, childObj, value);
                        }

                        lastIndex = j;
                        prevChild = child;
                    }
                }
                // The last array run has no following element to end it, so it is flushed here.
                if (lastIndex > 0) {
                    Object[] marray = convert2Array(v, obj, prevChild);
                    setField(obj, prevChild, marray, null);
                }

                // The parent is set after the members, through getParent/setParent. The parent
                // guid must already be in idMap_, which holds for ancestors and for objects
                // earlier in the document.
                setParent(obj, cls, node);
                return obj;
            }
        } catch (XMLException aex) {
            throw aex; // only for the bubbling up of XMLExceptions
        } catch (Exception ex) {
            Object[] params = { cls };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.11", params), ex);
        }
    }

    private Object[] convert2Array(ArrayList v, ModelObject obj, Node prevChild)
        throws XMLException
    {
        // get array type
        Class arrayClass= getArrayClass(obj, prevChild);
        // create object[] type
        // object array
        Object[] oarray = (Object[])
            Array.newInstance(arrayClass, v.size());
        // populate array
        for (int k = 0; v != null && k < v.size(); k++) {
            oarray[k] = (ModelObject) v.get(k);
        }
        return oarray;
    }

    private void checkOidMap(HashMap oidMap, Class[] oidClasses,
                             ModelObject obj, Class cls, String id, int level)
        throws XMLException
    {
        if (id == null) {
            return;
        }
        if (oidMap != null) {
            // Top-level objects always have their guid recorded. Nested ones are recorded only if
            // their class is a subtype of one in oidClasses, so oidClasses must be given whenever
            // oidMap is given and nesting exists.
            boolean doit = (level == 1);
            if (! doit) {
                for (int i=0; i<oidClasses.length; i++) {
                    if (oidClasses[i].isAssignableFrom(cls)) {
                        doit = true;
                        break;
                    }
                }
            }
            if (doit) {
                // The guid text must parse as a long, or the exception ends the conversion.
                oidMap.put(obj, new Long(id));
            }
        }
    }


    /**
     * Calculates the parent GUID, if it exists.
     */
    private Guid setParentId(Element item, ModelObject obj)
    {
        Guid pid = null;

        try {
            Map allAttribs = getMemberValues(obj);
            ModelObject parent = (ModelObject) allAttribs.get("parent");

            if (parent != null) {
                pid = getObjectId(parent);

                if (pid != null) {
                    item.setAttribute("parent", "" + pid);
                }
            }
        } catch (Exception ex) { /*ignore */ }
        return pid;
    }


    /**
     * Set the parent.
     */

    private void setParent(ModelObject obj, Class cls, Node node)
        throws XMLException
    {
        String pid = findAttr(node, "parent");
        if (pid != null) {
            ModelObject parent = (ModelObject) idMap_.get(pid);
            if (parent == null) {
                Object[] params = { cls };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.13", params));
            }
            // Construct parent setter
            // Get the type first
            Method setMethod = null;
            Method getMethod = null;

            try {
                getMethod = cls.getMethod("getParent", (Class[]) null);
                setMethod = cls.getMethod("setParent", getMethod.getReturnType() );
            } catch (Exception ex) {
                Object[] params = { cls };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.14", params), ex);
            }
            if (setMethod != null) {
                try {
                    setMethod.invoke(obj, parent);
                } catch (InvocationTargetException tex) {
                    Object[] params = { setMethod.getName() };
                    throw new XMLException(
                        PlatformXmlLocalizedMessages.getFormattedString(
                            "PLATFORM.XML.E.15", params), tex.getCause());
                } catch (Exception ex) {
                    Object[] params = { setMethod.getName() };
                    throw new XMLException(
                        PlatformXmlLocalizedMessages.getFormattedString(
                            "PLATFORM.XML.E.15", params), ex);
                }
            }
        }
    }



    private Class getArrayClass(ModelObject parent, Node child)
        throws XMLException
    {
        try {
            // Construct getter
            String attrib = child.getNodeName();
            // The element name is turned into a getter by capitalizing its first letter, so
            // "ports" looks up getPorts on the model interface.
            attrib = attrib.substring(0, 1).toUpperCase() +
                attrib.substring(1);
            Class cls = InterfaceIntrospector.getModelObjectInterface(parent.getClass());
            Method method = cls.getMethod("get" + attrib, (Class[]) null);
            cls = method.getReturnType();
            cls = cls.getComponentType();
            return cls;
        } catch (Exception ex) {
            // Invalid attribute set on received object
            //
            Object[] params = { child.getNodeName() };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.16", params));
        }
    }


    private void setField(ModelObject parent, Node child, Object obj, String value)
        throws XMLException
    {
        // These fields look like attributes but cannot be set on objects
        String[] ignores = {
            "ObjectName",
            "DisplayName",
            "AllAttributes"
        };
        // Construct generic setter, "set" + attribute.
        String attrib = child.getNodeName();
        attrib = attrib.substring(0, 1).toUpperCase() + attrib.substring(1);
        Class cls = InterfaceIntrospector.getModelObjectInterface(parent.getClass());
        for (int i = 0; i < ignores.length; i++) {
            // These names are skipped without regard to case, before any setter lookup, so an
            // element named allAttributes never fails.
            if (ignores[i].compareToIgnoreCase(attrib) == 0) {
                return;
            }
        }
        Method setMethod = null;
        Method getMethod = null;
        try {
            getMethod = cls.getMethod("get" + attrib, (Class[]) null);
            // The setter is found by the getter's return type, so a set method whose parameter
            // type differs from the getter's is not found.
            setMethod = cls.getMethod("set" + attrib, getMethod.getReturnType() );
        } catch (Exception ex) {
            Object[] params = { cls };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.14", params), ex);
        }

        if (obj == null) {
            obj = convertAttrib(setMethod, value);
        }

        try {
            setMethod.invoke(parent, new Object[] { obj } );
        } catch (InvocationTargetException tex) {
            Object[] params = { setMethod.getName() };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.15", params), tex.getCause());
        } catch (Exception ex) {
            Object[] params = { setMethod.getName() };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.15", params), ex);
        }
    }

    private Object convertAttrib(Method method, String value)
        throws XMLException
    {
        Class[] type = method.getParameterTypes();

        // A missing element value is treated as an empty string before conversion.
        if (value == null) {
            value = "";
        }

        Object retobj = null;

        try {
            if (type[0].getComponentType() == byte.class){
                // Blob
                retobj = Base64Encoder.decode(value);
            } else if (type[0] == boolean.class) {
                retobj = Boolean.valueOf(value);
            } else if (type[0] == byte.class) {
                retobj = Byte.decode(value);
            } else if (type[0] == char.class) {
                // An empty string has no first character, so this throws and leaves the result
                // null through the catch below.
                retobj = new Character(value.charAt(0));
            } else if (type[0] == double.class) {
                retobj = Double.valueOf(value);
            } else if (type[0] == float.class) {
                retobj = Float.valueOf(value);
            } else if (type[0] == int.class) {
                retobj = convertToInteger(value);
            } else if (type[0] == long.class) {
                retobj = convertToLong(value);
            } else if (type[0] == short.class) {
                retobj = Short.valueOf(value);
            } else if (type[0] == String.class) {
                retobj = value;
            } else if (type[0] == Guid.class) {
                retobj = new Guid(value);
            } else {
                Object[] params = { type[0].getName() };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.17", params));
            }
        } catch (XMLException xex) {
            throw xex; // bubble up only the XMLException objects
        } catch (Exception ex) {
            // Parse failures are only logged, and null is returned. The caller then passes null to
            // the setter, which fails for primitive parameter types.
            log_.debug("convertAttrib, error:"+ex);
        }

        return retobj;
    }

    private Integer convertToInteger(String value)
    {
        // The number is parsed as a double, so "3.0" and "3e2" are accepted, while "3.5" is
        // rejected. A value outside the int range saturates on the cast, so "3e9" becomes
        // 2147483647, leaves a nonzero difference and is rejected.
        double dval = Double.parseDouble(value);
        int ival = (int) dval;
        if (dval - ival != 0) {
            // Error, parsed double is not an integer
            Object[] params = { value };
            throw new NumberFormatException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.18", params));
        }
        return new Integer(ival);
    }

    private Long convertToLong(String value)
    {
        // The same rule applies for long: the value must be integral after going through a double.
        // Beyond 2^53, the double rounding can change the digits without being caught.
        double dval = Double.parseDouble(value);
        long lval = (long) dval;
        if (dval - lval != 0) {
            // Error, parsed double is not an integer
            Object[] params = { value };
            throw new NumberFormatException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.19", params));
        }
        return new Long(lval);
    }

    private Class getDeclaredClass(Node node)
        throws XMLException
    {
        // Get type declaration from attribute of node.
        // If no class declaration could be found, return null.

        String name = findAttr(node, "xsi:type");

        // The xsi:type attribute takes precedence. A plain class attribute is the fallback. An
        // element with neither is read as a simple value.
        if (name == null) {
            name = findAttr(node, "class");
        }
        if (name != null) {
            Class declared = null;
            try {
                // Any "coll:" prefix, and whatever comes before it, is removed to give the Java
                // class name.
                int i = name.indexOf(PREFIX + ":");
                if (i >= 0) {
                    name = name.substring(i + (PREFIX + ":").length());
                }
                // The class is loaded without being initialized, and the loader of this class is
                // used.
                declared = Class.forName(name, false, XMLUtils.class.getClassLoader());
            } catch (Exception ex) {
                // Did not get proper class
                Object[] params = { ex };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.20", params));
            }
            // Only ModelObject types may be declared, so the type attribute cannot create
            // arbitrary classes.
            if (!ModelObject.class.isAssignableFrom(declared)) {
                // Only classes of the collation model are declared types
                Object[] params = { name };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.20", params));
            }
            return declared;
        } else {
            return null;
        }
    }


    private int getArrayIndex(Node node, ModelObject childObj, Class parent, int lastIndex)
        throws XMLException
    {
        // Array systems should be an "array" attribute.  If not
        // there, attempt to determine if the field is an array.
        String val = findAttr(node, "array");
        if (val != null) {
            return Integer.parseInt(val);
        }
        if (isNodeAnArray(parent, node)) {
            // With no array attribute, a child whose getter returns an array of model objects gets
            // the next index after the previous one, starting at 1.
            return lastIndex + 1; // 1-beginning index
        } else {
            return 0; // no index
        }
    }

    private boolean isNodeAnArray(Class parent, Node child)
        throws XMLException
    {
        String attrib = child.getNodeName();
        attrib = attrib.substring(0, 1).toUpperCase() + attrib.substring(1);
        try {
            // Get response class to see if answer is array
            Method method = parent.getMethod("get" + attrib, (Class[]) null);
            Class retcls = method.getReturnType();
            if (! retcls.isArray()) {
                return false;
            }
            // Now determine if the component is from the collation model
            retcls = retcls.getComponentType();
            if (! ModelObject.class.isAssignableFrom(retcls)) {
                return false;
            }
        } catch (Exception ex) {
            // No matching getter: not an array
            return false;
        }
        return true;
    }


    private String findAttr(Node node, String name)
    {
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                Node item = attrs.item(i);
                if (item.getNodeName().equals(name)) {
                    return item.getNodeValue();
                }
            }
        }
        return null;
    }


    private String getElementValue(Node node)
    {
        String retval = null;

        if (node instanceof Element) {
            Element el = (Element) node;
            NodeList children = el.getChildNodes();

            String retVal = null;
            Node child;
            for (int i = 0; i < children.getLength(); i++) {
                child = children.item(i);
                switch(child.getNodeType()) {
                case Node.TEXT_NODE:
                    // The last text node wins, but a CDATA section returns at once. Other node
                    // types are logged and ignored.
                    retval = child.getNodeValue();
                    break;
                case Node.CDATA_SECTION_NODE:
                    retval = child.getNodeValue();
                    return retval;
                default:
                    Object[] params = { new Short(child.getNodeType()), child.getNodeValue()
                    };
                    log_.warning(
                        PlatformXmlLocalizedMessages.getFormattedString(
                            "PLATFORM.XML.E.22", params));
                }
            }
        }
        return retval;
    }


    private ArrayList getMembers(ModelObject o)
        throws XMLException
    {
        // Collects the name and value of each member listed for the
        // model object's interface; members that are not set are skipped.
        try {
            Class cls = InterfaceIntrospector.getModelObjectInterface(o);
            String[] orderedMembers = lookupMeta(cls);

            if (orderedMembers == null) {
                Object[] params = { cls };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.23", params));
            }
            ArrayList list = new ArrayList(orderedMembers.length);
            // If user selected attributes to summarize, check
            // that they are valid fields, and then transfer the
            // attribute list to replace the attributes of the
            // model object.
            if (attribs_ != null) {
                verifyAttributes(orderedMembers, attribs_);
                // A caller-supplied attribute list replaces the member list and its order, after
                // each name is checked to be a member.
                orderedMembers = attribs_;
            }

            Map allAttribs = getMemberValues(o);

            for (int j = 0; j < orderedMembers.length; j++) {
                String oname = orderedMembers[j];
                Object retval = null;
                try {
                    retval = getObjectValue(o, cls, oname, allAttribs);
                } catch (AttributeNotSetException ee) {
                    continue; // skip this attribute if it is not set
                }
                list.add(new AttrVal(oname, retval));
            }
            return list;
        } catch (XMLException xex) {
            throw xex; // bubble up exception with cause to caller
        } catch (Exception ex) {
            Object[] params = { ex };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.25", params));
        }
    }



    private Map getMemberValues(ModelObject o)
    {
        try {
            return o.getAllAttributes();
        } catch (Exception ex) {
            log_.debug("getMemberValues failed: " + ex, ex);
        }
        return null;
    }


    /**
     * Obtains the value of a member of a model object, expanded through the
     * autofill expander where it applies.
     * @param o the model object.
     * @param cls the model interface of the object.
     * @param oname the member name.
     * @param allAttribs the attribute map of the object, or <tt>null</tt> to use its getters.
     * @return the member value.
     * @throws XMLException if the getter fails.
     * @throws AttributeNotSetException if the member is not set.
     */
    public Object getObjectValue(ModelObject o, Class cls, String oname, Map allAttribs)
        throws XMLException, AttributeNotSetException
    {
        if (allAttribs != null) {
            // A key missing from the map means the member is not set, so it is skipped. A key
            // mapped to null is written as an empty element.
            if (!allAttribs.containsKey(oname)) {
                throw new AttributeNotSetException();
            }
            Object retval = allAttribs.get(oname);
            if (autofill_ != null && retval != null && autofill_.check(cls, oname)) {
                retval = autofill_.fetch(retval);
            }
            return retval;
        }
        // Without an attribute map, call the matching getter
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            // Getters are scanned when there is no attribute map. A has<Name> method returning
            // false marks the member as unset. The search continues and ends with null if no other
            // getter matches.
            if (name.indexOf("getAllAttributes") != 0 && name.indexOf("get") == 0) {
                String field = methods[i].getName().substring(3);
                String hasser = "has" + field;
                field = normalize(field);
                if (field.equals(oname)) {
                    try {
                        // Skip the member if its has<name> method reports it as unset
                        Method hasMeth = cls.getMethod(hasser, (Class[]) null);
                        if (hasMeth.getReturnType() == boolean.class &&
                            !((Boolean) hasMeth.invoke(o, (Object[]) null)).booleanValue()) {
                            continue;
                        }
                    } catch (Exception e) { /* no has<name> method */ }
                    try {
                        Object retval = methods[i].invoke(o, (Object[]) null);
                        if (autofill_ != null && retval != null && autofill_.check(cls, oname)) {
                            retval = autofill_.fetch(retval);
                        }
                        return retval;
                    } catch (Exception e) {
                        Throwable cause = e.getCause();
                        // A getter that throws AttributeNotSetException is reported as unset
                        // rather than as a failure.
                        if (cause instanceof AttributeNotSetException) {
                            throw new AttributeNotSetException();
                        }
                        Object[] params = { cause };
                        throw new XMLException(
                            PlatformXmlLocalizedMessages.getFormattedString(
                                "PLATFORM.XML.E.25", params));
                    }
                }
            }
        }
        return null;
    }


    /**
     * Find a list of attributes that are relevant for reporting.  If a metadata
     * map was set, the list is looked up there; otherwise it is built from the
     * <tt>get</tt><u>attributeName</u>() methods of the class, with
     * <tt>getAllAttributes</tt> left out.  The attributeName is normalized to
     * start with a lowercase letter.
     * The metadata map must be keyed by the fully qualified names of the model
     * classes and interfaces.
     *
     * @param cls the class to inspect.
     * @return the attribute names of the class.
     */
    public static String[] lookupMeta(Class cls)
    {
        if (metaMap_ != null) {
            // Take the fully qualified file name
            String cname = cls.getName();
            if (cls.isInterface()) {
                // Text up to and including "interface " is removed before the lookup. Map keys are
                // fully qualified names.
                if (cname.indexOf("interface") >= 0) {
                    cname = cname.substring(cname.indexOf("interface")+"interface".length() +1).trim();
                }
            }
            // With a meta map present, an unlisted class returns null, which getMembers reports as
            // an error.
            return (String[]) metaMap_.get(cname);
        }
        ArrayList list = new ArrayList();
        Method[] methods = cls.getMethods();

        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            // getAllAttributes is excluded by prefix, so any getter whose name begins with it is
            // dropped too.
            if (name.indexOf("getAllAttributes") == 0) {
                // Do not take getAllAttributes: it doesn't behave like
                // a field
                continue;
            }
            if (name.indexOf("get") == 0) {
                String field = methods[i].getName().substring(3);
                field = normalize(field);
                list.add(field);
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Verifies that the set of attributes is a subset
     * of the available ordered members.  This is not written in typical Collation
     * style with errors returned as <i>null</i> values: an exception is returned.
     * @throws XMLException if attribute verification fails.
     */

    public static void verifyAttributes(String[] orderedMembers, String[] attribs)
        throws XMLException
    {
        if (attribs == null || orderedMembers == null) {
            throw new XMLException(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.E.27"));
        }
        for (int i = 0; i < attribs.length; i++) {
            String name = attribs[i];
            boolean found = false;
            for (int j = 0; j < orderedMembers.length; j++) {
                if (orderedMembers[j].equals(name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Attribute requested that is not visible to this model object
                Object[] params = { name };
                throw new XMLException(
                    PlatformXmlLocalizedMessages.getFormattedString(
                        "PLATFORM.XML.E.28", params));
            }
        }
    }


    private List getChildren(Node node)
    {
        ArrayList list = new ArrayList();
        NodeList children = node.getChildNodes();
        HashMap map = new HashMap();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();
            // Only the first child with each node name is kept, in document order.
            if (map.get(name) == null) {
                map.put(name, child);
                list.add(child);
            }
        }
        return list;
    }


    private Guid getObjectId(ModelObject obj)
    {
        try {
            return obj.getGuid();
        } catch (Exception e) { /* ignore */ }
        return null;
    }

    /**
     * An unset modification time is reported as -1, which keeps it out of the output.
     */
    private long getLastModified(ModelObject obj)
    {
        try {
            if (obj == null) {
                return -1;
            }
            return obj.getLastModifiedTime();
        } catch (com.seldelor.platform.model.AttributeNotSetException e) {
            return -1;
        }
    }


    public static void runGC()
        throws Exception
    {
        if (gcEnabled_) {
            log_.debug("Running GC");
            showMem();
            runtime_.runFinalization();
            runtime_.gc();
            // The calls run only when the gcEnabled property is true.
            Thread.currentThread().yield(); // force some system work here.
            showMem();
        }
    }


    static void showMem()
    {
    }


    // The following routines are initializers/setters for modifying
    // the conversion/serialization rules.


    public static String normalize(String name)
    {
        // Only the first letter is lowercased, and only when the second is not uppercase. So
        // "Name" becomes "name" while "URL" stays "URL". Names shorter than two characters throw.
        if (!Character.isUpperCase(name.charAt(1))) {
            name = name.substring(0, 1).toLowerCase() +
                name.substring(1);
        }
        return name;
    }


    public boolean getExportMode()
    {
        return exportMode_;
    }


    /**
     * Sets export mode.
     * @param flag if <code>true</code> objects that were already written are
     * exported again only as LINK references to their GUIDs.
     */
    public void setExportMode(boolean flag)
    {
        exportMode_ = flag;
    }

    /**
     * Returns the amount of indentation, in units of spaces per indent level.
     * @return the indentation level.
     */

    public int getIndent()
    {
        return indent_;
    }


    /**
     * Sets the amount of indentation, in units of spaces per indent level.
     * @param indent the amount of indentation.
     */
    public void setIndent(int indent)
    {
        indent_ = indent;
    }


    /**
     * Obtains the expander used for attribute values during serialization.
     * @return the expander.
     */
    public OIDExpander getAutoFill()
    {
        return autofill_;
    }

    /**
     * Specifies the expander used for attribute values during serialization.
     */
    public void setAutoFill(OIDExpander autofill)
    {
        autofill_ = autofill;
    }


    /**
     * Programmatically assigns a metadata look-up map for fields.
     * @param metaInfo a map from class name to the list of member names
     * of that class.
     */
    public static void setMetaInfo(HashMap metaInfo)
    {
        metaMap_ = metaInfo;
    }


    /**
     * Obtains the metadata from the map.
     **/

    static HashMap getMetaInfo()
    {
        return metaMap_;
    }


    /**
     * Programmatically assigns a blob map for fields.
     * @param blobInfo a map for tracking which object.attribute needs
     * to be treated specially as a blob.
     */
    public static void setBlobInfo(HashMap blobInfo)
    {
        blobMap_ = blobInfo;
    }


    /**
     * Obtains the blob information from the map.
     **/

    static HashMap getBlobInfo()
    {
        return blobMap_;
    }

    /**
     * Convert an XML filename to a string
     * @param fname the filename to convert
     * @return the string representation (UTF-8 format)
     * @throws XMLException if reading or closing the file fails.
     */

    public static String fileToString(String fname)
        throws XMLException
    {
        String line = "";
        StringBuffer buf = new StringBuffer();
        BufferedReader breader = null;
        try {
            breader = new BufferedReader(new InputStreamReader(new FileInputStream(fname), "UTF-8"));
            while ((line = breader.readLine()) != null) {
                // Every line, the last one included, is ended with the platform line separator,
                // whatever the file used.
                buf.append(line + System.getProperty("line.separator"));
            }
        } catch (Exception ex) {
            Object[] params = { ex.toString() };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.30", params));
        } finally {
            if (breader != null) {
                // A failure on close is thrown from finally and replaces any read error being
                // thrown.
                try {
                    breader.close();
                } catch (IOException ioex) {
                    Object[] params = { ioex.toString() };
                    throw new XMLException(
                        PlatformXmlLocalizedMessages.getFormattedString(
                            "PLATFORM.XML.E.30", params));
                }
            }
        }
        return buf.toString();
    }

    public static String chopInvalidXMLHexStrings(String xml) {
        // Both numeric character references and the raw characters matched by the pattern are
        // removed. Whole references are removed, not escaped.
        Matcher m = xmlFilter_.matcher(xml);
        return m.replaceAll("");
    }

    public static String chopInvalidXMLChars(String value)
    {
        // <xassert> statements may have bad XML chars in the message
        // this has occurred in the text: 
        // (Message: ISA '1.260705' has invalid firmware (hw:&#x00;)! (1 = fatal; 2 = error; 3 = warning; 4 = suggestion))
        StringBuffer sb = new StringBuffer(value);

        try {
            // Removes characters above 0xFFFD, control characters other than
            // Tab, Lf and Cr, and spaces.
            int i = 0;
            /* j tracks the position in the buffer as characters are removed */
            int j = 0;

            // i walks the original string and j walks the shrinking buffer, stepping back after
            // each deletion. For "a b", the space at i=1 is deleted and j returns to 1, so "b" is
            // checked at buffer position 1 and the result is "ab". Spaces are removed as well as
            // control characters.
            while (i < value.length()) {
                if (value.charAt(i) > 0xFFFD) {
                    sb.deleteCharAt(j);
                    j--;
                } else if ((value.charAt(i) < 0x20) & (value.charAt(i) != '\t')
                           & (value.charAt(i) != '\n') &
                           (value.charAt(i) != '\r')) {
                    sb.deleteCharAt(j);
                    j--;
                } else if (value.charAt(i) == 0x20) {
                    sb.deleteCharAt(j);
                    j--;
                }
                i++;
                j++;
            }
        } catch (Exception ex) {
            log_.debug("Exception in chopInvalidXMLChars: ", ex);
        }
        return sb.toString();
    }

    /**
     * Adds a header including prefix
     */
    private String addHeader(String str, String root)
    {
        if (str == null) {
            return str;
        }
        String startPattern = "<" + root + ">";
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<" + root + "\n" +
            "        xmlns=\"" + NAMESPACE + "\"\n" +
            "        xmlns:" + PREFIX + "=\"" + NAMESPACE + "\"\n" +
            "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
            "        xsi:schemaLocation=\"" + NAMESPACE + "\n" +
            "              " + NAMESPACE + "/results.xsd\">\n";
        int i = str.indexOf(startPattern);

        // Only the first exact "<root>" is replaced. If no such bare tag is found, the string is
        // returned without a header.
        if (i >= 0) {
            str = header + str.substring(i + startPattern.length());
        }
        return str;
    }


    /**
     * Serializes the source of the collation model data to the output file.
     */
    private void setCDMSource(Element item)
        throws XMLException
    {
        // CDMSource is written only in export mode, on every object element that goes past the
        // LINK check.
        if (!exportMode_) {
            return;
        }
        try {
            String name = getSourceName();
            if (name != null) {
                Element item2 = doc_.createElement("CDMSource");
                item2.appendChild(doc_.createTextNode(name));
                item.appendChild(item2);
            }
        } catch (Exception ex) {
            log_.debug("Unable to set source", ex);
            Object[] params = { ex };
            throw new XMLException(
                PlatformXmlLocalizedMessages.getFormattedString(
                    "PLATFORM.XML.E.31", params));
        }
    }


    /**
     * Attempts to resolve the source of the collation model data.
     * Defaults to the local host name.
     */
    public String getSourceName()
    {
        // The source name is static, so a name set or looked up once is shared by every instance.
        if (sourceName_ != null) {
            return sourceName_;
        }
        try {
            // If the host lookup fails, this stays null, which setCDMSource takes as a reason to
            // write no CDMSource element.
            sourceName_ = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            log_.warning(
                PlatformXmlLocalizedMessages.getString("PLATFORM.XML.W.32"), ex);
        }
        return sourceName_;
    }

    /**
     * Sets the source of the collation model data, given a valid IP address or
     * host name.
     * @param name the host name or IP address.
     */
    public void setSourceName(String name)
    {
        sourceName_ = name;
    }
}
