/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves and whose registry database can't be had: the registry of launch
 * entries.
 */
package com.ibm.tivoli.contextmenuservice;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.tivoli.contextmenuservice.exception.CmsException;

/** Finds the launch entries that apply to a resource. */
public interface ICmsRegistry
{
	/** The launch entries of the given types that apply to the resource, minus the excluded applications'. */
	public List<ILaunchEntry> getLaunchEntries(List<ILaunchType> launchTypes, List<IExcludeApplicationID> excludeApplicationIDs,
			List<IResourceContextFilters> contextFilters, List<IResourceNamingAttributes> namingAttributes,
			List<ISubstitutionVariable> substitutionVariables, Map<String, String> properties, Locale locale) throws CmsException;

	/** The entry with its URL resolved for the resource. */
	public ILaunchEntry getLaunchEntryDetails(ILaunchEntry launchEntry, List<IExcludeApplicationID> excludeApplicationIDs,
			List<IResourceContextFilters> contextFilters, List<IResourceNamingAttributes> namingAttributes,
			List<ISubstitutionVariable> substitutionVariables, Map<String, String> properties, Locale locale) throws CmsException;
}
