/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: a variable put into the
 * launch URLs.
 */
package com.ibm.tivoli.contextmenuservice.impl;

import com.ibm.tivoli.contextmenuservice.ISubstitutionVariable;

public class SubstitutionVariableImpl implements ISubstitutionVariable
{
	private String name;
	private String value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
