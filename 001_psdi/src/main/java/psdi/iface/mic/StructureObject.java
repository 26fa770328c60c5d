package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Element;
import org.jdom.Namespace;

import psdi.common.xpath.XPathEvaluator;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.GLFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * <p>The StructureObject class represents a piece of data that need 
 * to be executed within the context of an Object Structure.  For example, when data gets 
 * into the system for editing, a Structure is created with the data in XML format and
 * passed into the system.  Several methods are provided to get/set data.</p>
 * 
 * <p>The data should be set on an existing attribute so that it can be manipulated 
 * when running under an Object Structure.</p>
 */
public class StructureObject implements Cloneable
{

	/**
	 * Null after the no-argument constructor; the guarded getters then return null, false or an
	 * empty string.
	 */
	private Element currentData;		//	The current node of the structure being processed
	
    /**
     * Child lookups match on the URI alone, so children in another namespace are not found; new
     * children get this prefix and URI.
     */
    protected String currentNamespacePrefix = null;
    
    protected String currentNamespaceURI = null;
    
    protected static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
    
    protected Map<String, String> namespaces = new HashMap<String, String>();
    
    /**
     * Removed from a column once it receives non-empty text.
     */
    public static Namespace XSI_NAMESPACE=Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
    
    protected boolean editMode=false;
    protected boolean setValueMode=false;
    protected boolean saveEditMode=true;
    
    protected boolean contentLocalized = false;
    
   
	public boolean isContentLocalized() {
		return contentLocalized;
	}
    
    
    
    /**
     * Creates a new, empty Structure instance.
     * 
     *
     */
	public StructureObject ( )
	{
	   
    }
	
	  /**
	   * Copies the element's namespace for later lookups and new children; data must not be null.
	   */
	  public StructureObject(Element data)
	    {
	        currentData = data;
	        currentNamespacePrefix=data.getNamespacePrefix();
	        currentNamespaceURI=data.getNamespaceURI();
	    }
	
	

    
    /**
     * This method returns the node name of the root element.
     * 
     *@return the name of the root node
     */
    public String getName()
    {
        return getCurrentData().getName();
    }

	/**
	 * The new child is appended empty, in the current prefix and URI.
	 */
	public void createChildrenData(String name){
		Element ch = new Element(name,Namespace.getNamespace(getCurrentNamespacePrefix(),getCurrentNamespaceURI()));
		getCurrentData().addContent(ch);
		
	}
    
    /**
     * This method returns all child nodes contained in a specified parent node. 
     * 
     *@return a list of all the child elements 
     */
    @SuppressWarnings("unchecked")
    
    
	public  List    getChildrenData(String tag)
	{
    	if(getCurrentData() == null) return null;
    	
    	// Only the last segment is used, and '/' is checked before '\': "A\B/C" gives "C", but
    	// "A/B\C" gives "B\C".
    	if(tag.indexOf("/") > -1) {
    		tag = tag.substring(tag.lastIndexOf("/") + 1);    		
    	}else if(tag.indexOf("\\") > -1) {
    		tag = tag.substring(tag.lastIndexOf("\\") + 1);    		
    	}
    	
    	return new ObjectList(getCurrentData().getChildren(tag, Namespace.getNamespace(getCurrentNamespaceURI())));
    }
	
	public  boolean    hasDetailData(String tag)
	{
    	// True only when some matching child has child elements of its own; an empty <POLINE/>
    	// does not count.
    	if(getCurrentData() == null) return false;
    	
    	if(tag.indexOf("/") > -1) {
    		tag = tag.substring(tag.lastIndexOf("/") + 1);    		
    	}else if(tag.indexOf("\\") > -1) {
    		tag = tag.substring(tag.lastIndexOf("\\") + 1);    		
    	}
    	
    	List childData  = getCurrentData().getChildren(tag, Namespace.getNamespace(getCurrentNamespaceURI()));
    	for (Iterator itr=childData.iterator();itr.hasNext();){
			Element subLevel = (Element )itr.next();
			List ch = subLevel.getChildren();
			if(ch == null || ch.isEmpty() ) continue;
			return true;
		}
    	return false;
    }
    
    public String getLocalRef() {
    	return null;
    }
    
    public Iterator getChildrenKeys()
    {
    	// This XML form has no child keys; every call throws.
    	throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
    }

    public boolean isCurrentDataObject(String col) throws MXException
    {
    	return true;
    }
    
    /**
     * This method returns all child nodes contained in a specified parent node. 
     * 
     *@return a list of all the child elements 
     */
    @SuppressWarnings("unchecked")
    public List getChildrenData()
    {
        return new ObjectList(getCurrentData().getChildren());
    }

    /**
     * Check for children
     */
    @SuppressWarnings("unchecked")
	public boolean hasChildren()
    {
    		List ch = getChildrenData();
    		
    		if(ch==null || ch.isEmpty()) return false;
    		
    		return true;
    }
    
    /**
     * This method checks whether or not an action takes place on the parent node.
     * For instance, has an element been added, deleted, etc.
     * 
     *@return true, if action is empty.
     *@return false if action exists.
     */
    public boolean isCurrentActionNull()
    {
        // Blank or whitespace counts as no action.
        if (getCurrentAction() == null || getCurrentAction().trim().length() == 0)
            return true;
        else
            return false;
    }
    
    /**
     * This method checks whether or not parent node is hidden.
     * 
     *@return true, if parent node is hidden
     */
    public boolean isHidden() throws MXException
    {
        return false;
    }
    

    /**
     * This method returns the current <code>Element</code> currently being processed.
     * 
     *@return the element currently being processed
     */
    public org.jdom.Element  getCurrentData()
    {
    	// Element access goes through getCurrentObject, so it follows whatever object that
    	// returns; here it is this one.
    	if(getCurrentObject() == null) return null;
    	
        return getCurrentObject().currentData;
    }
    
    /**
     * This method returns the structure object currently being processed.
     * 
     *@return the structure object currently being processed
     */
    public StructureObject getCurrentObject()
    {
        return this;
    }
    
    /**
     * This method returns the parent <code>Element</code>.
     * 
     *@return the parent element
     */
    public org.jdom.Element getParentData()
    {
    	if(getCurrentData() == null) return null;
    	
		return (Element )getCurrentData().getParent();
    }

    public String getAttr(String col, String attr)
    {
        Element field = getCurrentData().getChild(col, Namespace.getNamespace(getCurrentNamespaceURI()));

        // Null when the column element is absent.
        if(field == null) return null;
        
        return field.getAttributeValue(attr);
    }
    
    public String getAttr(String attr)
    {
        return getCurrentData().getAttributeValue(attr);
    }
    
    public void removeFromCurrentData(String col)
    {
    	if(getCurrentData() == null) return; 
        // Removes only the first matching child.
        getCurrentData().removeChild(col, Namespace.getNamespace(getCurrentNamespaceURI()));
        
    }
    
    public void removeChildData(String childName, int index)
    {
    	if(getCurrentData() == null) return; 
        @SuppressWarnings("unchecked")
		List childList = getCurrentData().getChildren(childName,Namespace.getNamespace(getCurrentNamespaceURI()));
        Element delChild = (Element)childList.remove(index);
        delChild.detach();
    }
    
    
    public void removeChildren(String childName)
    {
    	if(getCurrentData() == null) return;
    	
		// Removes every child with this name, unlike removeFromCurrentData.
		getCurrentData().removeChildren(childName,Namespace.getNamespace(getCurrentNamespaceURI()));
    }
    
    /**
     * This method returns the value of the specified column from the current element being processed.
     * 
     *@param col - the column to get the data from
     *@return the value of the current element
     * @throws MXException 
     */
    public java.lang.String getCurrentData(java.lang.String col) throws MXException 
    {    
    	if(getCurrentData() == null) return null;
    	
        String text = getCurrentData().getChildText(col, Namespace.getNamespace(getCurrentNamespaceURI()));

        // No data, a missing column and empty text all give null; whitespace-only text passes here
        // and trims to "".
        if(text==null || text.equals("")) return null;
     
        // With binarytext="1" the text is Base64 decoded as UTF-8 and returned untrimmed; any
        // failure is logged and rethrown as system/major.
        if (getAttr(col,"binarytext") != null && getAttr(col,"binarytext").equals("1")) {
        	try {
				return new String(DatatypeConverter.parseBase64Binary(text),"UTF-8");
			} catch (Exception e) {
				 if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
		                 MicUtil.INTEGRATIONLOGGER.error("Excepcion converting to string ", e);
				 throw new MXSystemException("system", "major", e);
			}
        } else {
    		return text.trim();
        }
    }
    
    public byte [] getCurrentDataAsBytes(java.lang.String col) throws MXException 
    {
    	// Text passes through getCurrentData, including its binarytext handling, then is Base64
    	// decoded; an absent column gives null.
    	String xmlStr = getCurrentData(col);
    	if (xmlStr == null) return  null;
    	try {
			return DatatypeConverter.parseBase64Binary(xmlStr);
		} catch (Exception e) {
			 if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
	                MicUtil.INTEGRATIONLOGGER.error("Excepcion converting to string ", e);
			throw new MXSystemException("system", "major", e);
		}
    }
    
    public String getCurrentDataAsBinaryText(java.lang.String col) throws MXException 
    {
    	try {
			// A null from getCurrentDataAsBytes makes the String constructor throw, so an absent
			// column ends as the system/major error, not null.
			return new String(getCurrentDataAsBytes(col),"UTF-8");
		} catch (Exception e) {
			 if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
	                MicUtil.INTEGRATIONLOGGER.error("Excepcion converting to string ", e);
			throw new MXSystemException("system", "major", e);
		}
    }
    
    
    /**
     * This method returns the value of the specified column from the parent element.
     * 
     *@param col - the column to get the data from
     *@return the value of the parent element
     */
    public String getParentData(String col)
    {
    	
    	if(getCurrentData() == null) return null;
    	
        Element parentData = (Element)getCurrentData().getParent();
    	
        if(parentData==null) return null;

        // Read from the parent's children with the current namespace URI; a missing parent or
        // empty text gives null.
        String text = parentData.getChildText(col, Namespace.getNamespace(getCurrentNamespaceURI()));

        return ((text != null && !text.equals("")) ? text.trim() : null);
    }
    
    /**
     * This method checks whether or the column from the current element being processed is empty. 
     * 
     *@param col - the column to check the data of
     *@return true if it is null
     *@return false if it is not empty
     * @throws MXException 
     */
    public boolean isCurrentDataNull(java.lang.String col) throws MXException 
    {
        // The second check catches whitespace-only text: "  " trims to "" and counts as null.
        return (getCurrentData(col) == null || getCurrentData(col).equals(""));
    }

    public boolean isGLDataNull(String col) throws MXException 
    {
        return isGLDataNull(col, getCurrentData("ORGID"));
    }
    
    @SuppressWarnings("unchecked")
	public boolean isGLDataNull(String col, String orgId) throws MXException 
    {
    	// A GL that is blank after trimming counts as null.
    	return (getGL(col,orgId) == null || getGL(col,orgId).trim().length() == 0);
    }
        
    /**
     * This method checks whether or the column being processed exists in the current element being processed.
     * 
     *@param col - the column to be checked for
     *@return true if it exists
     *@return false if it does not exist
     */
    public boolean isInCurrentData(java.lang.String col) 
    {
    	// Requires current data. Presence alone counts: an empty <COL/> returns true.
    	Element field = getCurrentData().getChild(col, Namespace.getNamespace(getCurrentNamespaceURI()));
    	
        if(field == null ) return false;
        
        return true;
    }
    
    public boolean isCurrentDataChanged(java.lang.String col) 
    {
        String val = getAttr(col, "changed");

        // Only the exact value "1" means changed.
        if ( val != null && val.equals(new Integer(1).toString()) )
        	return true;
        
        return false;
    }

    
    /**
     * This method returns the value of the specified column from the current element being processed
     * as a Double.
     * 
     *@param col - the column to get the data from
     *@return the double value of the current element
     * @throws MXException 
     */
    public double getCurrentDataAsDouble(String col) throws MXException 
    {
        return ConversionUtil.stringToDouble(getCurrentData(col));
    }
    
    /**
     * This method returns the value of the specified column from the current element being processed
     * as an Integer.
     * 
     *@param col - the column to get the data from
     *@return the integer value of the current element
     * @throws MXException 
     */
    public int getCurrentDataAsInt(String col) throws MXException 
    {
        return ConversionUtil.stringToInt(getCurrentData(col));
    }
    
    /**
     * This method returns the value of the specified column from the current element being processed
     * as a Long.
     * 
     *@param col - the column to get the data from
     *@return the long value of the current element
     * @throws MXException 
     */
    public long getCurrentDataAsLong(String col) throws MXException 
    {
        return ConversionUtil.stringToLong(getCurrentData(col));
    }
    
    /**
     * This method returns the value of the specified column from the current element being processed
     * as a Date.
     * 
     *@param col - the column to get the data from
     *@return the date value of the current element
     * @throws MXException 
     */
    public Date getCurrentDataAsDate(String col) throws MXException
    {
    	return ConversionUtil.stringToDate(getCurrentData(col));
    }
    
    /**
     * This method returns the value of the specified column from the current element being processed
     * as a Boolean.
     * 
     *@param col - the column to get the data from
     *@return the boolean value of the current element
     * @throws MXException 
     */
    public boolean getCurrentDataAsBoolean(String col) throws MXException 
    {
    	  return ConversionUtil.stringToBoolean(getCurrentData(col));
    }
     
    public Element getCurrentDataAsElement(String key) 
    {
        return getCurrentData().getChild(key, Namespace.getNamespace(getCurrentNamespaceURI()));
    }
    
    @SuppressWarnings("unchecked")
    public List getCurrentDataAsList(String key) 
    {
    	return new ObjectList (getCurrentData().getChildren(key,Namespace.getNamespace(getCurrentNamespaceURI())));
    }
    
    /**
     * This method returns the value of the specified GL column from the current element being processed.
     * 
     *@param col - the column to get the data from
     *@return the value of the GL element
     * @throws MXException 
     */
    public String getGL(String col) throws MXException 
    {
    	return getGL(col, getCurrentData("ORGID"));
    }
    
    /**
     * This method returns the value of the specified GL column from the current element being processed.
     * 
     *@param col - the column to get the data from
     *@return the value of the GL element
     * @throws MXException 
     */
    @SuppressWarnings("unchecked")
	public String getGL(String col, String orgId) throws MXException 
    {
    	// Lookup order: the column's own text, then a VALUE child's text, then the component
    	// children combined for orgId. A column holding only child elements has no text of its
    	// own, so it falls through.
    	if(!isCurrentDataNull(col)) {
    		return getCurrentObject().getCurrentData(col);
    	}
        
        Element fullGL = getCurrentData().getChild(col, Namespace.getNamespace(getCurrentNamespaceURI()));
        
        if(fullGL == null) return null;
        
        Element val=fullGL.getChild("VALUE",Namespace.getNamespace(getCurrentNamespaceURI()));
        
        if(val!=null) {
        	String text=val.getText(); 
        	return ((text != null && !text.equals("")) ? text.trim() : null);
        }
        
        List allData= fullGL.getChildren();
        
        // Components are joined by ConversionUtil for the given org.
        return ConversionUtil.stringToGL(allData, orgId);
    }
    
    
    
    /**
     * This method returns the value of the specified GL column from the current element being processed.
     * 
     *@param col - the column to get the data from 
     *@param order - the order of the GL element to get
     *@return the value of the GL element
     * @throws MXException 
     */
    @SuppressWarnings("unchecked")
	public String getGLComponent(String col,int order, String orgId) throws MXException 
    {
    	try {
    		
    		// order is a zero-based segment index; an index past the last segment throws
    		// unchecked. Only RemoteException becomes system/unknownobject.
    		String data = getCurrentData(col);
    		
    		if (data!= null) {
    	    	GLFormat glformat = new GLFormat(data, false, orgId);
    	        String[] glSegments = glformat.getSegments();
    	        
    	        return glSegments[order];
    		}
    		
	        Element fullGL = getCurrentData().getChild(col, Namespace.getNamespace(getCurrentNamespaceURI()));

	        if(fullGL == null) return null;

	        Element val=fullGL.getChild("VALUE",Namespace.getNamespace(getCurrentNamespaceURI()));
	        
	        if(val!=null) {
	        	data=val.getText(); 
	        	if(data==null || data.equals("")) return null;
	        	GLFormat glformat = new GLFormat(data, false, orgId);
	        	String[] glSegments = glformat.getSegments();
	        	return glSegments[order];
	        }

	        // Component form: the order-th child element is taken and its child named col is read.
	        List allValues= fullGL.getChildren();

	        if(allValues.isEmpty()) return null;

	        return ((Element)allValues.get(order)).getChildText(col, Namespace.getNamespace(getCurrentNamespaceURI()));
			
		} catch (RemoteException re) {
			throw new MXApplicationException("system", "unknownobject", re);
		}
    }

    /**
     * This method returns the value of the current element being processed.
     * 
     *@return the value of this action attribute
     */
    public java.lang.String getCurrentAction()
    {
    	// Never null: missing data or a missing action attribute gives "", and the value is
    	// trimmed.
    	if(getCurrentData() == null) return "";
    	
    	if(getCurrentData().getAttribute("action") == null) return "";
    	
    	return getCurrentData().getAttributeValue("action").trim();
    }        
    
    /**
     * This method sets or updates the data in the specified column in the current element being processed.
     * 
     *@param col - the column that gets set/updated
     *@param data - the text data that will be set/updated
     */
    public void setCurrentData(String colname, String data)
    {
    	// An existing child gets its text replaced; xsi:nil is dropped only for non-empty data, so
    	// "" keeps a nil marker. A missing child is appended last in the current prefix and URI.
    	Element childElement=getCurrentData().getChild(colname, Namespace.getNamespace(getCurrentNamespaceURI()));
    	if (childElement != null) {
    		childElement.setText(data);
    		if (data!=null && !data.equals("")) {
    			childElement.removeAttribute("nil", XSI_NAMESPACE);
    		}
    	} else {
    		getCurrentData().addContent(new Element(colname, getCurrentNamespacePrefix(),  getCurrentNamespaceURI()).setText(data));
    	}
    }

    protected Element setCurrentData(String colname)
    {
    	// Returns the column element, appending an empty one if it is absent.
    	Element childElement=getCurrentData().getChild(colname, Namespace.getNamespace(getCurrentNamespaceURI()));
    	if (childElement == null) {
    		childElement = new Element(colname,getCurrentNamespacePrefix(),getCurrentNamespaceURI());
    		getCurrentData().addContent(childElement);
    	} 
    	return childElement;
    }
    
    
    /**
     * This method sets the action attribute of the current element being processed.
     * 
     *@param action - the action to set
     */
    public void setCurrentAction(String action)
    {
        getCurrentData().setAttribute("action",action);
    }
    
    /**
     * This method sets the specified column of the current element being processed to an empty string.
     * 
     *@param col - the column that gets set/updated
     */
    public void setCurrentDataNull(String colname)
    {
        // Writes empty text; an xsi:nil already present stays and none is added.
        setCurrentData(colname,"");
    }
    
    /**
     * This method sets or updates the Date data in the specified column in the current element being processed.
     * 
     *@param col - the column that gets set/updated
     *@param data - the date data that will be set/updated
     */
    public void setCurrentData(String colname, Date data)
    {
    	setCurrentData(colname, ConversionUtil.dateToString(data));
    }

    /**
     * This method sets or updates the double data in the specified column in the current element being processed.
     * 
     *@param col - the column that gets set/updated
     *@param data - the double data that will be set/updated
     */
    public void setCurrentData(String colname, double data)
    {
        setCurrentData(colname, ConversionUtil.doubleToString(data));
    }

    /**
     * This method sets or updates the Long data in the specified column in the current element being processed.
     * 
     *@param col - the column that gets set/updated
     *@param data - the long data that will be set/updated
     */
    public void setCurrentData(String colname, long data)
    {
    	setCurrentData(colname, ConversionUtil.longToString(data));
    }

    /**
     * This method sets or updates the Boolean data in the specified column in the current element being processed.
     * 
     *@param col - the column that gets set/updated
     *@param data - the boolean data that will be set/updated
     */
    public void setCurrentData(String colname, boolean data)
    {
        // Written as "true" or "false".
        setCurrentData(colname, String.valueOf(data));  
    }
    
    public void setCurrentData(String colname, int data)
	{
    	setCurrentData(colname, ConversionUtil.intToString(data));
	}
    
    /**
     * This method sets or updates the byte[] data in the specified column in the current element being processed.
     * 
     *@param col - the column that gets set/updated
     *@param data - the byte data that will be set/updated
     */
    public void setCurrentData(String colname, byte [] data) throws MXException
    {
    	try {
			// Stored as Base64 text without setting binarytext; getCurrentDataAsBytes decodes it
			// back.
			setCurrentData(colname, DatatypeConverter.printBase64Binary(data));
		} catch (Exception e) {
			 if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled())
	                 MicUtil.INTEGRATIONLOGGER.error("Excepcion converting to string ", e);
			 throw new MXSystemException("system", "major", e);
				
		}
    }

    
    public void setGL(String colname, String[] glSegments) throws MXException {
		setGL(colname,  glSegments, getCurrentData("ORGID"));
	}


    public void setGL(String colname, String[] glSegments, String orgId) throws MXException {
    	// Empty text clears the column's earlier content, old VALUE children included, so one
    	// VALUE remains; it also creates a missing column for the getChild below.
    	setCurrentData(colname, "");
    	Element e=getCurrentData().getChild(colname, Namespace.getNamespace(getCurrentNamespaceURI()));
    	Element glValue = new Element("VALUE",Namespace.getNamespace(getCurrentNamespaceURI()));
    	// GLFormat joins the segments into storage form for orgId.
    	String glString = new GLFormat(glSegments, orgId).toStorageString();
    	glValue.setText(glString);
    	e.addContent(glValue);
	}


    public void setGL(String colname, String glString) {
		setCurrentData(colname, "");
		Element e=getCurrentData().getChild(colname, Namespace.getNamespace(getCurrentNamespaceURI()));
		Element glValue = new Element("VALUE",Namespace.getNamespace(getCurrentNamespacePrefix(),getCurrentNamespaceURI()));
		glValue.setText(glString);
		e.addContent(glValue);
	}

	public void setXPathData(String xPathExpression, String data) throws MXException {
		try {
			// Evaluated against the current element using the registered namespaces; exactly one
			// node must match, else iface/emptypath or iface/multipath.
			XPathEvaluator path = new XPathEvaluator(xPathExpression,getNamespaces());
			List pathData = path.getMatchingContents(this.getCurrentData());
					
			if(pathData == null || pathData.size()==0) {
				throw new MXApplicationException("iface","emptypath");		
			} else if (pathData.size() > 1){
				throw new MXApplicationException("iface","multipath");		
			} 	
			((Element)pathData.get(0)).setText(data);
			
		} catch (Exception e) {
			// Every failure here, the two above included, is rethrown as iface/xpatherror.
			throw new MXApplicationException("iface", "xpatherror", e);
		}
		
	}
	
	
    public int getOverrideType(String col,int currentType) throws MXException
     {
       // Returns currentType unchanged here.
       return currentType;
     }

	public String getCurrentDataAsString(String col) throws MXException {
		return getCurrentData(col);
	}




	
	public String getRowStamp() throws MXException {
		// Null when the current element has no rowstamp attribute.
		return getAttr("rowstamp");
	}

	
	public String getCurrentNamespacePrefix() {
		return getCurrentObject().currentNamespacePrefix;
	} 

	public String getCurrentNamespaceURI() {
		return getCurrentObject().currentNamespaceURI;
	} 
	
	/**
	 * Affects later lookups and new children only; existing children keep their namespace.
	 */
	public void setCurrentNamespace(String pref , String uri) {
		getCurrentObject().currentNamespacePrefix = pref;
		getCurrentObject().currentNamespaceURI = uri; 
	} 
	
	public Map<String, String> getNamespaces() {
		return namespaces;
	}
	
	public void setNamespaces(String key, String data) {
	
		// A repeated key replaces the earlier mapping; the map is handed to XPathEvaluator in
		// setXPathData.
		namespaces.put(key, data);
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public boolean isEditMode() {
		return editMode;
	}

	public void setSetValueMode(boolean setValueMode) {
		this.setValueMode = setValueMode;
	}
	
	public boolean isSetValueMode() {
		return setValueMode;
	}
	
	public void setSaveEditMode(boolean saveEditMode) {
		this.saveEditMode = saveEditMode;
	}
	
	public boolean isSaveEditMode() {
		return saveEditMode;
	}

    public String toString()
    {
    	// Null when there is no current data.
    	if(getCurrentData() == null) return null;
    	   return getCurrentData().toString();
    }
  
}
