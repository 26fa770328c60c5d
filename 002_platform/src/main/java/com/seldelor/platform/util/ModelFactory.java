package com.seldelor.platform.util;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.Guid;
import com.seldelor.platform.model.InterfaceIntrospector;
import com.seldelor.platform.model.ModelObject;
import com.seldelor.platform.model.topology.core.Relationship;
import com.seldelor.platform.model.topology.net.BindAddress;
import com.seldelor.platform.model.topology.net.CustomBindAddress;
import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Factory class for creating model objects implementations.
 * When no implementation class is available, this class makes a
 * dynamic proxy object based on the interface and a hashmap.
 * It also clones model objects.
 * 
 */

public class ModelFactory implements InvocationHandler, Serializable {

//The logger for this class
	private static final Logger LOG = LogFactory.getLogger(ModelFactory.class);

//Serial version UID
	static final long serialVersionUID = 94301L;
	
	private static HashMap implClasses_ = new HashMap();
	private static boolean notInitialized_ = true;
	private static boolean implementationsAvailable_ = false;
	
	/**
	 * Negative marker for unlimited depth; the depth checks test for it before decrementing or
	 * stopping at zero.
	 */
	public static int DEPTH_INFINITE = -7;
	
	// recurse into L2Interface->Segment relationship
	private static boolean recurseSegment_ = Props.getBooleanProperty(
			"com.seldelor.platform.xml.recurseSegment", false);

	private static Method hashCodeMethod_;
	private static Method equalsMethod_;
	private static Method toStringMethod_;
	private static HashMap ignoreMap_;
	
	private Map properties_ = new HashMap();
	/**
	 * Stored in place of a null set through a proxy setter, so a getter can tell "set to null"
	 * from "never set".
	 */
	private static final NullClass NULL;

	static {
		try {
			hashCodeMethod_ = Object.class.getMethod("hashCode", (Class[]) null);
			equalsMethod_   = Object.class.getMethod("equals", Object.class);
			toStringMethod_ = Object.class.getMethod("toString", (Class[]) null);
			ignoreMap_ = new HashMap(3);
			ignoreMap_.put("deleted", "");
			ignoreMap_.put("version", "");	
		} catch (NoSuchMethodException e) {
			// Object always declares these methods, so this is reached only if reflection itself
			// is broken.
			throw new NoSuchMethodError(e.getMessage());
		}
		NULL = new NullClass();
	}

	private static void initialize()
	{
		try
		{
			// Implementation classes are only looked for once, and only if this class is present.
			Class.forName("com.seldelor.platform.model.ModelObjectImpl");
			implementationsAvailable_ = true;
		}
		catch (ClassNotFoundException e)
		{
			LOG.info(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.I.45"));
		}
		
		notInitialized_ = false;
	}
	
    /**
     * Create a new instance of a specified model interface as a proxy with dynamic field allocation.
     * If model implementations are available and useProxy is false, the implementation
     * is directly instantiated.
     *
     * @param modelInterface  the model interface for which a new instance is created
     * @param useProxy        true to always create a proxy
     * @return				  the new instance
     */
    public static Object newInstance(Class modelInterface, boolean useProxy)
    {
    	// special case the bind address
    	if (modelInterface == CustomBindAddress.class) {
    		// created as a BindAddress with a default port number
			BindAddress ba = (BindAddress) ModelFactory.newInstance1(BindAddress.class, useProxy);
			// A CustomBindAddress request yields a plain BindAddress whose port is preset to 0.
			ba.setPortNumber(0);
    		return ba;
    	}
    	if (modelInterface == BindAddress.class) {
			BindAddress ba = (BindAddress) ModelFactory.newInstance1(BindAddress.class, useProxy);
			ba.setPath("(none)");
    		return ba;
    	}
    	Object instance = newInstance1(modelInterface, useProxy);
    	// default the Relationship type to the interface name
    	if (Relationship.class.isAssignableFrom(modelInterface)) {
    		((Relationship) instance).setType(modelInterface.getName());
    	}
    	return instance;
    }
    
    /**
     * Synchronized because the lazy initialization and the implClasses_ cache are shared static
     * state.
     */
    private static synchronized Object newInstance1(Class modelInterface, boolean useProxy)
    {
		if (!useProxy)
		{
			if (notInitialized_)
			{
				initialize();
			}
			
			if (implementationsAvailable_)
			{
				try
				{
					// The implementation class for an interface is looked up by appending "Impl"
					// to its name and is cached after the first lookup.
					Class impl = (Class) implClasses_.get(modelInterface);
					
					if (impl == null)
					{
						String implName = modelInterface.getName() +
							"Impl";
						impl = Class.forName(implName);
						implClasses_.put(modelInterface, impl);				
					}
					
					return impl.newInstance();
				}
				catch (ClassNotFoundException e)
				{
					LOG.warning(PlatformUtilLocalizedMessages.getFormattedString(
						"PLATFORM.UTIL.W.46",
						new Object [] { modelInterface }));
				}
				catch (InstantiationException e)
				{
					LOG.warning(PlatformUtilLocalizedMessages.getFormattedString(
						"PLATFORM.UTIL.W.47",
						new Object [] { modelInterface }));
				}
				catch (IllegalAccessException e)
				{
					LOG.warning(PlatformUtilLocalizedMessages.getFormattedString(
						"PLATFORM.UTIL.W.48",
						new Object [] { modelInterface }));
				}
			}
		}
    	
    	// Reached when a proxy is requested or when no implementation can be created; the proxy
    	// also implements Serializable.
    	return Proxy.newProxyInstance(modelInterface.getClassLoader(), 
    		new Class [] { modelInterface, Serializable.class },
    		new ModelFactory());
    }
    
    /**
     * Create a new instance of a specified model interface as a proxy with dynamic field allocation.
     * If model implementations are available, the implementation is directly instantiated.
     *
     * @param modelInterface  the model interface for which a new instance is created
     * @return				  the new instance
     */
    public static Object newInstance(Class modelInterface)
    {
		return newInstance(modelInterface, false);
    }

	//
	// Methods for cloning a model object
	//
	
	/**
	 * Clones a ModelObject by creating a new "object" and copying
	 * all fields and attributes over to that object. All ModelObject
	 * attributes are copied recursively. Arrays of ModelObjects are
	 * also recursively copied.
	 * 
	 * Sample use:
	 *     newObj = ModelFactory.newInstance(oldObject);
	 *     
	 * Cloned fields and attributes are all in the object for DEPTH_INFINITE.
	 * Only dynamic fields are set for default attributes;
	 * e.g. ping.setFrequencyDefined_ = true. If certain DEPTH or attributes
	 * are specified, only the specified attributes will get copied.
	 * 
	 * A DEPTH property of 0 means only cloning the guid attribute.
	 * A DEPTH property of N is meant to specify the number
	 * of recursion levels or relationship depth to clone.
	 *   e.g. cloning an Org [0]  includes
   	 *           attribute name [1],
   	 *           network list [1]
   	 *           community list [1],
   	 *           application list [1],
	 *           --- does not get underlying networks since that is at depth [2]
	 *
	 * A DEPTH property of DEPTH_INFINITE is meant to recurse all relationships.
	 * 
	 * A DEPTH property of 1 will recurse to only to the first level
	 * of relationships. E.g. networkList, appList
	 * or aclList attributes, but nothing beyond that.
	 * 
	 * --- the "to" object is the same type as the "from" object ---
	 *
	 * @param modelObject The "from" model object
	 * @return    the new instance
	 */
	public static Object newInstance(Object modelObject) {
		return newInstance(modelObject, DEPTH_INFINITE, null, null, null);
	}
	
	/**
	 * Returns a cloned object with the specified attributes limited by
	 * the specified attributeList.
	 * 
	 * @param modelObject   this is what is cloned
	 * @param depth         only clone fields to this recursion level
	 * @param attributeList of string names limits which attributes are set
	 * @return the cloned object
	 */
	public static Object newInstance(Object modelObject, int depth, 
			HashMap attributeList) {
		return newInstance(modelObject, depth, null, null, attributeList);
	}
	
	/**
	 * Returns a cloned object with the specified DEPTH property.
	 * 
	 * @param modelObject   this is what is cloned
	 * @param depth         only clone fields to this recursion level
	 * @return the cloned object
	 */
	public static Object newInstance(Object modelObject, int depth) {
		return newInstance(modelObject, depth, null, null, null);
	}
	
    /**
     * Clones a model object, reusing clones already made for the same
     * object at the same or a greater depth.
     *
     * @param modelObject The "from" model object
     * @return    the new instance
     */
    private static Object newInstance(Object modelObject, 
    		int depth, 
    		HashMap guidMap, HashMap depthMap, 
    		HashMap attribs)
    {
        Class modelInterface = InterfaceIntrospector.getModelObjectInterface(modelObject);
        if (modelInterface == null) {
        	LOG.error(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.E.49"));
        	return modelObject;
        }
        
        if (guidMap == null) {
        	guidMap = new HashMap(1000);
        }
        if (depthMap == null) {
        	depthMap = new HashMap(1000);
        }
        Object key = modelObject;
        // A clone made at a depth at least as large as the one asked for is reused, which also
        // stops cycles in the object graph.
        if (guidMap.containsKey(key) && depthMap != null) {
        	int clonedDepth = ((Integer) depthMap.get(key)).intValue();
        	if (clonedDepth == DEPTH_INFINITE
        			|| (depth != DEPTH_INFINITE && clonedDepth >= depth)) {
        		return guidMap.get(key);
        	}
        }
        
        Object clonedObject = newInstance(modelInterface);
        // The clone is registered before its attributes are copied, so a reference back to this
        // object during the copy finds it instead of recursing without end.
        guidMap.put(key, clonedObject);
        depthMap.put(key, new Integer(depth));
        copyModelObjectAttributes(modelObject, clonedObject, depth,
        		guidMap, depthMap, attribs);
 
        LOG.debug("Created clone for " + modelInterface.getName());        
        return clonedObject;
    }

    /**
     * Create a new instance of a specified model interface as a proxy with dynamic field allocation.
     *
     * @param modelInterface  the model interface for which a new instance is created
     * @param attrValueMap    map of attributes which are supplied
     * @return				  the new instance
     */
    public static Object newInstance(Class modelInterface, Map attrValueMap) throws Exception
    {
    	if (notInitialized_)
    	{
    		initialize();
    	}
    	return Proxy.newProxyInstance(modelInterface.getClassLoader(), 
    			new Class [] { modelInterface, Serializable.class },
    			new ModelFactory(attrValueMap));
    }
  
	public ModelFactory()
	{
	}
	
	public ModelFactory(Map attrValueMap)
	{
		if (attrValueMap != null) {
			// The caller's map is used directly, not copied, so later changes on either side are
			// seen by both.
			properties_ = attrValueMap;
		}
	}

	/**
	 * the InvocationHandler method. Handles get/set/equals/hashCode/toString.
	 * Translates getXXX and setXXX into a hashmap of values under the attribute
	 * name "xxx" ( first char is lowercased unless the second one is uppercase ). 
	 */
	public Object invoke(Object obj, Method method, Object [] args)
		throws Throwable
	{
		// hashcode, equals and tostring are handled by the proxy itself.
		if (method.getDeclaringClass() == java.lang.Object.class) {
			// This inner check repeats the outer one, so it is always true here.
			Class declaringClass = method.getDeclaringClass();
			if (declaringClass == Object.class)
			{
				if (method.equals(hashCodeMethod_))
					return proxyHashCode(obj);
				else if (method.equals(equalsMethod_))
					return proxyEquals(obj, args[0]);
				else if (method.equals(toStringMethod_))
					return propertiesToString();
				else
					return method.invoke(this, args);
			}
		}

		String methodName = method.getName();
		if (methodName.equals("getAllAttributes")) {
			return stripNullValues(properties_);
		}
		
		if (methodName.startsWith("get")) {
			String propertyName = toLowerFirst(methodName.substring(3));
			Object returnVal = properties_.get(propertyName);
			// A getter on an attribute that was never set throws; one set to null returns null
			// through the NULL marker.
			if (returnVal == null) {
				throw new AttributeNotSetException(obj.getClass().getName() +
						"." + methodName);
			}
			
			// A stored NULL marker is returned to the caller as a real null.
			if (NULL.equals(returnVal)) return null;
			return returnVal;
		}
		
		if (methodName.startsWith("set")) {
			String propertyName = toLowerFirst(methodName.substring(3));
			if (args[0] == null) {
				properties_.put(propertyName, NULL);
			}
			else {
				properties_.put(propertyName, args[0]);
			}
			return null;
		}
		
		
		if (methodName.startsWith("has")) {
			String propertyName = toLowerFirst(methodName.substring(3));
			// Any set, even to null, counts as present, because null is stored as the NULL marker.
			return properties_.get(propertyName) != null;
		}
		
		// Methods that are not get, set or has are invoked on this handler, which throws if it has
		// no such method.
		return method.invoke(this, args);
	}

	/**
	 * A special class is used to represent null values in
	 * a property list.
	 */
	private static class NullClass implements Serializable {
		/**
		 * All NullClass instances compare equal, so a deserialized marker still matches NULL.
		 */
		public boolean equals(Object obj) {
			return (obj instanceof NullClass);
		}
	}

	/**
	 * return a printable map of keys and values
	 * @return property list string representation
	 */	
	private String propertiesToString() { 
		StringBuffer str = new StringBuffer();
		str.append("{");
		Set keys = properties_.keySet();
		Iterator kIter = keys.iterator();
		boolean separator = false;
		while (kIter.hasNext()) {
			String name = (String) kIter.next();
			Object val = properties_.get(name);
			if (separator) {
				str.append(";");
			}
			else separator = true;
			str.append(name);
			str.append("=");
			// Array and model object values print only their interface name, which keeps nested
			// graphs from being expanded into the string.
			if (val.getClass().isArray()) {
				str.append(InterfaceIntrospector
						.getModelObjectInterface(val.getClass()
								.getComponentType()));
				str.append("[]");
			}
			else if (val instanceof ModelObject) {
				str.append(InterfaceIntrospector
						.getModelObjectInterface(val.getClass()));
			}
			else {
				str.append(val.toString());
			}
		}
		str.append("}");
		return str.toString();
	}

	/**
	 * strip out all null objects from the properties map
	 * @return new Map which is the properties with no 
	 *   NullClasses
	 */
	Map stripNullValues(Map m) { 
		Map newMap = new HashMap(13);
		for (Iterator iter = m.keySet().iterator(); iter.hasNext();) {
			Object k = iter.next();
			if (! NULL.equals(m.get(k))) {
				newMap.put(k, m.get(k));
			}
		}
		return newMap;
	}

	/**
	 * Return identity hashcode.
	 * @return hashCode for the proxy object.
	 */
	private Integer proxyHashCode(Object proxy)
	{
		// Proxies use identity hash code and equality, not their property values.
		return new Integer(System.identityHashCode(proxy));
	}

	/**
	 * Return identity equality.
	 * @return equality
	 */ 	
	private Boolean proxyEquals(Object proxy, Object other)
	{
		return (proxy == other) ? Boolean.TRUE : Boolean.FALSE;
	}

	//
	// Internal code
	//
	
	private static String toLowerFirst(String s)
	{
		// The second character decides the case, e.g. "Name" becomes "name" and "L2Interface"
		// "l2Interface" (as XMLUtils.normalize does) but "IPAddress" stays unchanged; the string
		// needs at least two characters.
		char [] testkc = s.toString().substring(1, 2).toCharArray();
		
		if (!Character.isUpperCase(testkc[0]))
		{
			s = s.substring(0, 1).toLowerCase(Locale.ENGLISH) +
				s.substring(1);
		}
		
		return s;
	}
    
    /**
     * Function which copies attributes from one model object to the
     * same fields in another model object.
     */
	private static void copyModelObjectAttributes(Object from, Object to,
			int depth,
			HashMap guidMap, HashMap depthMap, HashMap attribs) {
		// DEPTH <= 0 doesn't do anything but copy the guid.
		if (depth <= 0 && depth != DEPTH_INFINITE && from instanceof ModelObject) {
			if (attribs != null && ! attribs.containsKey("guid")) {
				return;
			}
			try {
				Method getmeth = from.getClass().getMethod("getGuid");
				Object value = getmeth.invoke(from, (Object[]) null);
				Method setmeth = to.getClass().getMethod("setGuid", Guid.class);
				setmeth.invoke(to, value);
			}
			catch (Exception e) {
				LOG.debug("Skipping guid attribute: " + e);
			}
			return;
		}

		// if possible, use the getAllAttributes method
		Map map = null;
		try {
			if (attribs == null) {
				map = ((ModelObject) from).getAllAttributes();
			}
		}
		catch (Exception e) {
			LOG.debug("didn't get all attribs for: " + from, e);
		}
		// The fast path writes private fields directly, which a proxy target does not have, and it
		// requires more than one attribute.
		if (map != null && map.keySet().size() > 1 && ! (to instanceof Proxy)) {
			if (depth != DEPTH_INFINITE) {
				// The depth is lowered once here for all nested values at this level.
				--depth;
			}
			Iterator iter = map.keySet().iterator();
			HashMap newAllAttribs = new HashMap(map.keySet().size());
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Object value = map.get(key);
				try {
					// blacklisted keys
					if (ignoreMap_.containsKey(key)) {
						continue;
					}
					String fromClassName = "";
					if (from instanceof ModelObject) {
						fromClassName = InterfaceIntrospector
							.getModelObjectInterface(from).getName();
					}

					// value is a modelobject
					if (value instanceof ModelObject) {
						ModelObject mo = (ModelObject) value;
						String valClassName = InterfaceIntrospector.getModelObjectInterface(mo).getName();
						// Unless recurseSegment is set, a Segment reached from an L2Interface is
						// cloned with its guid only, so the clone does not pull in the whole
						// segment.
						if (! recurseSegment_ 
								&& fromClassName.equals("com.seldelor.platform.model.topology.net.L2Interface")
								&& valClassName.equals("com.seldelor.platform.model.topology.net.Segment")) {
							value = newInstance(value, 0, guidMap, depthMap, null);
						}
						else {
							value = newInstance(value, depth, guidMap, 
								depthMap, null);						
						}
					}
					
					// value is an array of modelobject
					if (value != null && value.getClass().isArray()
							&& ModelObject.class.isAssignableFrom(value
									.getClass().getComponentType())) {
						int length = Array.getLength(value);
						Object newvalue = Array.newInstance(value.getClass()
								.getComponentType(), length);
						Object clone = null;
						for (int m = 0; m < length; m++) {
							Object innerValue = Array.get(value, m);
							if (innerValue instanceof ModelObject) {
								ModelObject mo = (ModelObject) innerValue;
								String valClassName = InterfaceIntrospector.getModelObjectInterface(mo).getName();
								if (! recurseSegment_ 
										&& fromClassName.equals("com.seldelor.platform.model.topology.net.L2Interface")
										&& valClassName.equals("com.seldelor.platform.model.topology.net.Segment")) {
									clone = newInstance(Array.get(value, m), 0, guidMap, 
										depthMap, null);
								}
								else {
									clone = newInstance(Array.get(value, m), depth, guidMap, 
										depthMap, null);
								}
							}
							else {
								clone = newInstance(Array.get(value, m), depth, guidMap, 
										depthMap, null);
							}
							Array.set(newvalue, m, clone);
						}
						value = newvalue;
					}

					// set fields and dynamic fields in the to object.
					String attr1 = key + "_";
					String attr2 = key + "Defined_";

					// The target is expected to hold each attribute in a field "<name>_" with a
					// flag "<name>Defined_"; an attribute without them is skipped and logged.
					Field f = to.getClass().getDeclaredField(attr1);
					f.setAccessible(true);
					f.set(to, value);
					
					f = to.getClass().getDeclaredField(attr2);
					f.setAccessible(true);
					f.set(to, Boolean.TRUE);

					newAllAttribs.put(key, value);
		        } catch (Exception e) {
		        	LOG.debug("Skipping attribute " + key + ", " + e);
		        	if (e.getCause() != null) {
		        		LOG.debug("Skipping attribute cause: " + e.getCause());
		        	}
		        }
			}

			// these attributes are also copied through their getters
			String [] extraFields = {
					"DisplayName",
					"CreatedBy",
					"LastModifiedBy",
					"LastModifiedTime",
			};
			Method [] meths = new Method[extraFields.length];
			for (int i =0; i < extraFields.length; i++) {
	        	try {
					String attr1 = "get" + extraFields[i];
					meths[i] = from.getClass().getMethod(attr1, (Class[]) null);
	        	}
	        	catch (Exception e) {
		        	LOG.debug("field missing: get" + extraFields[i] + ", " + e, e);
		        }
			}
			// These values are copied through their getters as well, on top of the field copy;
			// missing getters leave null entries, which are passed on in the array.
			oldAttributeCopy(from, to, meths, depth, guidMap, depthMap, attribs);
			
			if (newAllAttribs.size() > 0) {
				try {
					// The copied attribute map is stored in the clone's allAttributes_ field as
					// well.
					Field f = to.getClass().getDeclaredField("allAttributes_");
					f.setAccessible(true);
					f.set(to, newAllAttribs);
				}
				catch (Exception e) {
					// unable to cache
					LOG.debug("unable to set allAttributes: " + e, e);
				}
			}
			return;
		}

		Method [] methods = from.getClass().getMethods();
		oldAttributeCopy(from, to, methods, depth, guidMap, depthMap, attribs);
		return;
	}
	
	private static void oldAttributeCopy(Object from, Object to, Method [] methods,
			int depth, HashMap guidMap, HashMap depthMap, HashMap attribs) {
		// The caller may also pass attribs, but at depth zero this path copies the guid whatever
		// attribs holds.
		if (depth <= 0 && depth != DEPTH_INFINITE && from instanceof ModelObject) {
			try {
				Method getmeth = from.getClass().getMethod("getGuid");
				Object value = getmeth.invoke(from, (Object[]) null);
				Method setmeth = to.getClass().getMethod("setGuid", Guid.class);
				setmeth.invoke(to, value);
			}
			catch (Exception e) {
				LOG.debug("Skipping guid attribute: " + e);
			}
			return;
		}
		if (depth != DEPTH_INFINITE) {
			--depth;
		}
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("get")
					&& ! ModelObject.class.isAssignableFrom(methods[i].getDeclaringClass())
					) {
				// fall through
			}
			if (methods[i].getName().startsWith("get")
				&& ModelObject.class.isAssignableFrom(methods[i].getDeclaringClass())) {
				String attribute = methods[i].getName().substring(3);
				String setter = "set" + attribute;
				String getter = "get" + attribute;
				String hasser = "has" + attribute;
				String key = toLowerFirst(attribute);
				
				if (ignoreMap_.containsKey(key)) {
					continue;
				}
				if (attribs != null && ! attribs.containsKey(key)) {
					continue;
				}
				try {
					Method hasMeth = null;
					try {
						hasMeth = from.getClass().getMethod(hasser, (Class[]) null);
						if (hasMeth.getReturnType() == Boolean.TYPE) {
							// An attribute is skipped when its has-method returns false; errors
							// from the has-method are ignored and the copy goes on.
							if (! ((Boolean) hasMeth.invoke(from, (Object []) null)).booleanValue()) {
								continue;
							}
						}
					}
					catch (Exception e) {}
					Method getMeth = methods[i];
						
					Method setMeth = null;
					try {
						setMeth=null;
						// The setter must take exactly the getter's return type; if none exists
						// the fields are set directly below.
						setMeth = to.getClass().getMethod(setter, 
							new Class [] {getMeth.getReturnType()});
					}
					catch (Exception e) {}

					// special case relationship copy
					Object value = getMeth.invoke(from, (Object []) null);

					if (value instanceof ModelObject) {
						value = newInstance(value, depth, guidMap, 
								depthMap, null);
					}
					
					if (value != null && value.getClass().isArray()
						&& ModelObject.class.isAssignableFrom(
								value.getClass().getComponentType())) {
						int length = Array.getLength(value);
						Object newvalue = Array.newInstance(value.getClass()
								.getComponentType(), length);
						for (int m = 0; m < length; m++) {
							Object clone = newInstance(Array.get(value, m), depth, guidMap, 
									depthMap, null);
							Array.set(newvalue, m, clone);
						}
						value = newvalue;
					}

					if (setMeth != null) {
						setMeth.invoke(to, value);
					}
					else if (attribute.indexOf("AllAttributes") == -1) {
						
						// set the attribute directly if get/set is not available
						Field [] fields = to.getClass().getDeclaredFields();
						String attr1 = key + "_";
						String attr2 = key + "Defined_";
						int setCount = 0;
						// The scan stops once both the value field and its Defined flag are set.
						for (int ii = fields.length - 1; ii >= 0 && setCount < 2; ii--) {
							if (fields[ii].getName().equals(attr1)) {
								fields[ii].setAccessible(true);
								fields[ii].set(to, value);
								++setCount;
							}
							if (fields[ii].getName().equals(attr2)) {
								fields[ii].setAccessible(true);
								fields[ii].set(to, Boolean.TRUE);
								++setCount;
						}
						}
						if (setCount != 2) {
							LOG.debug("Unable to set attribute: " + attr1);
						}
					}
		        } catch (Exception e) {
		        	// Getters on unset proxy attributes throw AttributeNotSetException through
		        	// reflection; those are skipped without logging.
		        	if (e.getCause() != null && ! (e.getCause() instanceof AttributeNotSetException)) {
			        	LOG.debug("Skipping attribute: " + e);
			        	LOG.debug("Skipping attribute cause: " + e.getCause());
		        	}
		        }
			}		
		}
	}
}
