/*
 * Stand-in for the context menu service client (com.ibm.tivoli.contextmenuservice), which no
 * registry serves: renames a resource's context filter and naming attributes to their common
 * data model (CDM) names, as the data integration services know them.
 */
package com.ibm.tivoli.contextmenuservice.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.tivoli.contextmenuservice.IResourceContextFilters;
import com.ibm.tivoli.contextmenuservice.IResourceNamingAttributes;
import com.ibm.tivoli.contextmenuservice.exception.CmsException;
import com.ibm.tivoli.dataintegration.DataIntegrationServices;

/** Applies the data integration services' transforms to a resource's attributes. */
public class DisTransformToCDM
{
	/** Renames, in place, every attribute that the data integration services map to a CDM name. */
	public static void transformToCDM(DataIntegrationServices dis, List<IResourceContextFilters> contextFilters,
			List<IResourceNamingAttributes> namingAttributes) throws CmsException
	{
		for (IResourceContextFilters filters : contextFilters)
			rename(dis, filters.getFilters());
		for (IResourceNamingAttributes attributes : namingAttributes)
			rename(dis, attributes.getAttributes());
	}

	private static void rename(DataIntegrationServices dis, Map<String, String> values)
	{
		for (Map.Entry<String, String> entry : new HashMap<String, String>(values).entrySet())
		{
			String cdmName = dis.getCDMName(entry.getKey());
			if (cdmName != null && !cdmName.equals(entry.getKey()))
			{
				values.remove(entry.getKey());
				values.put(cdmName, entry.getValue());
			}
		}
	}
}
