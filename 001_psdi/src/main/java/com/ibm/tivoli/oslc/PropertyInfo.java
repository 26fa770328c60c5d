package com.ibm.tivoli.oslc;

/**
 * A property of a resource shape (an oslc:property node): its definition URI, name, value type
 * and occurrence.
 */
public class PropertyInfo {

	private String propertyDefinition;
	private String name;
	private String valueType;
	private String occurs;

	public PropertyInfo(String propertyDefinition, String name, String valueType, String occurs) {
		this.propertyDefinition = propertyDefinition;
		this.name = name;
		this.valueType = valueType;
		this.occurs = occurs;
	}

	public String getPropertyDefinition() {
		return propertyDefinition;
	}

	public String getName() {
		return name;
	}

	public String getValueType() {
		return valueType;
	}

	public String getOccurs() {
		return occurs;
	}
}
