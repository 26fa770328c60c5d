/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: a variable put into the
 * launch URLs.
 */
package com.ibm.tivoli.contextmenuservice;

/** A name and the value that replaces it in a launch URL. */
public interface ISubstitutionVariable
{
	public String getName();

	public String getValue();
}
