package com.ibm.tivoli.oslc;

/**
 * An identification rule of a resource shape that names a property the shape does not hold.
 */
public class InvalidRulePropertyException extends Exception {

	private String ruleProperty;

	/**
	 * The property name goes into the message and can still be read back through getRuleProperty.
	 */
	public InvalidRulePropertyException(String ruleProperty) {
		super("Invalid rule property: " + ruleProperty);
		this.ruleProperty = ruleProperty;
	}

	public String getRuleProperty() {
		return ruleProperty;
	}
}
