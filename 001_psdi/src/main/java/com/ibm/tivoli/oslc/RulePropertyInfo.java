package com.ibm.tivoli.oslc;

/**
 * A property named by an identification rule of a resource shape.
 */
public class RulePropertyInfo {

	private PropertyInfo propertyInfo;

	public RulePropertyInfo(PropertyInfo propertyInfo) {
		this.propertyInfo = propertyInfo;
	}

	public PropertyInfo getPropertyInfo() {
		return propertyInfo;
	}
}
