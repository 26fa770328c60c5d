/*
 * Builds the OSLC service provider document and serves it as RDF/XML. When no domain name is
 * given, it builds a collection that lists one provider per cached domain. Otherwise it builds a
 * single provider for the named domain, with a publisher, the namespace prefixes of every domain's
 * object structures, and one service. That service holds creation factories, query capabilities
 * and saved-query capabilities for each object structure in the domain. Every URI is built by
 * appending paths to the web app URL that the constructor reads once.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.consumer.OslcConstants;
import com.ibm.tivoli.oslc.ServiceProvider;
import com.ibm.tivoli.oslc.ServiceProviderCollection;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Generates a ServiceProvider definition as RDF Model. This class
 * exposes the object structures of a domain as creation factories and
 * query capabilities in the service provider.
 */
public class ServiceProviderGenerator implements OslcConstants
{
	/**
	 * Domain whose provider is described; null selects the list of all providers instead.
	 */
	private String providerObjName = null;
	/**
	 * Prefix for every generated URI; paths such as "sp" and "os/" are appended to it directly,
	 * with no separator added.
	 */
	private String publicURI = null;
	/**
	 * User passed along when the public saved queries of an application are fetched.
	 */
	private UserInfo userInfo = null;
	public final MXLogger oslcLogger = OslcUtils.getLogger();

	public ServiceProviderGenerator(String providerObjName, UserInfo userInfo)
			throws MXException
	{
		this.providerObjName = providerObjName;
		this.publicURI =OslcUtils.getOslcWebAppURL();
		this.userInfo = userInfo;
	}

	/**
	 * Create an {@link OslcResourceResponse} holding the RDF/XML form of the
	 * service provider, or of the list of all service providers when no
	 * provider name is set.
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
	public OslcResourceResponse getRepresentation() throws MXException,
			RemoteException
	{
		Model model = null;

		// A null name means the caller asked for the provider list rather than one domain.
		if (providerObjName == null )
		{
			model = generateRDFModelForAllSp();
		} else
		{
			model = generateRDFModel();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// "RDF/XML-ABBREV" is Jena's abbreviated RDF/XML writer; the resulting bytes become the
		// response body, labelled with the type from getMimeType.
		model.write(out, "RDF/XML-ABBREV");

		return new OslcResourceResponse(out.toByteArray(), getMimeType(), null);
	}

	/**
	 * Protected so a subclass can report another media type, though getRepresentation writes
	 * RDF/XML-ABBREV either way.
	 */
	protected String getMimeType()
	{
		return "application/rdf+xml";
	}

	/**
	 * Create an RDF model for the given resource definition
	 *
	 * @return RDF model for the service provider definition which can
	 *         be serialized to the response stream.
	 * @throws MXException
	 * @throws RemoteException
	 */
	private Model generateRDFModel() throws MXException, RemoteException
	{
		// With base B and domain D, the provider URI is B + "sp/" + D, the same form the
		// collection uses for each entry.
		String spListURI = publicURI + "sp";

		// The name must be present in the domain cache, because the result is used without a
		// check.
		DomainInfo domainInfo = OslcDomainCache.getInstance().getDomainInfo(providerObjName);

		ServiceProvider spModel = new ServiceProvider(spListURI + "/" +
		domainInfo.getName());

		spModel.setDescription("ServiceProvider for "+ domainInfo.getName());

		spModel.setTitle(domainInfo.getName());

		// Each step adds to spModel in turn; createServiceDefinition looks the domain up again by
		// the same name.
		createPublisherDefinition(spModel);

		createPrefixDefinition(spModel);

		createServiceDefinition(spModel);

		return spModel.asRDFModel();
	}

	/**
	 * Create an RDF model listing the service providers of all domains
	 *
	 * @return RDF model for the service provider collection which can
	 *         be serialized to the response stream.
	 * @throws MXException
	 * @throws RemoteException
	 */

	private Model generateRDFModelForAllSp() throws MXException, RemoteException
	{
		String spListURI = publicURI + "sp";
		ServiceProviderCollection spCollection= new ServiceProviderCollection(spListURI);
		Map<String, DomainInfo> domainMap = OslcDomainCache.getInstance().getAllDomains();
		Set<Entry<String, DomainInfo>> domainEntrySet = domainMap.entrySet() ;
		for(Entry<String, DomainInfo> domainEntry:domainEntrySet){
			DomainInfo domainInfo = domainEntry.getValue();
			// Built exactly as in generateRDFModel, so each entry in the list points at that
			// domain's single provider document.
			String spURI = publicURI + "sp" + "/" + domainInfo.getName();
			spCollection.addServiceProvider(new ServiceProvider(spURI, true));
		}
		return spCollection.asRDFModel();
	}



	/**
	 * Create the publisher definition for the service provider and
	 * add it to the given model.
	 *
	 * @throws RemoteException
	 *
	 */
	private void createPublisherDefinition(ServiceProvider spModel)
			throws RemoteException
	{
		// The publisher id defaults to "tpae", and the title defaults to the id plus " Oslc
		// Provider"; the icon has no default and may be null.
		String publisher = MXServer.getMXServer().getProperty("mxe.oslc.publisher");
		if (publisher == null)
		{
			publisher = "tpae";
		}
		String title = MXServer.getMXServer().getProperty("mxe.oslc.publisher.title");
		if (title == null)
		{
			title = publisher + " Oslc Provider";
		}

		String icon = MXServer.getMXServer().getProperty("mxe.oslc.publisher.icon");
		spModel.setPublisher(new ServiceProvider.Publisher(publisher, title, icon));
	}

	private void createPrefixDefinition(ServiceProvider spModel)  throws MXException{
		// Prefixes are gathered from every domain, not only this one; putAll means that when two
		// object structures map the same prefix, whichever is merged last wins.
		Map<String, DomainInfo> domainMap = OslcDomainCache.getInstance().getAllDomains();
		Set<Entry<String, DomainInfo>> domainEntries = domainMap.entrySet();
		Map<String,String> spNsPrefix = new HashMap<String,String>();
		for(Entry<String, DomainInfo> domainEntry :domainEntries){
			DomainInfo domainInfo = domainEntry.getValue() ;
			List<OslcResourceInfo> listMosInfo = domainInfo.getOSList();
			for(OslcResourceInfo resourceInfo:listMosInfo){
				Map<String, String> nsMap = OslcNsPrefixCache.getInstance().getOsPrefixNsMap(resourceInfo.getOsName());
				spNsPrefix.putAll(nsMap);
			}
		}
		spModel.setPrefixDefinitions(spNsPrefix);
	}

	/**
	 * Create the RDF definition for the service and add it to the given model.
	 *
	 * @param spModel
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void createServiceDefinition(ServiceProvider spModel) throws MXException, RemoteException
	{
		DomainInfo domainInfo = OslcDomainCache.getInstance().getDomainInfo(providerObjName );
		// A single service per provider, identified by the domain's namespace URI.
		ServiceProvider.Service service = new ServiceProvider.Service(domainInfo.getNsURI());
		spModel.addService(service);
		List<OslcResourceInfo> listMosInfo = domainInfo.getOSList();
		for(OslcResourceInfo resourceInfo : listMosInfo){
			// The structure cache is queried with the upper-cased name; a query-only structure
			// gets no creation factory but still gets a query capability and saved queries.
			MosInfo objStrInfo = ObjectStructureCache.getInstance().getMosInfo(resourceInfo.getOsName().toUpperCase());
			if (!objStrInfo.isQueryOnly())
				createCreationFactory(service, resourceInfo);
			createQueryBase(service,resourceInfo);
			createAllSavedQueryBase(service, resourceInfo);
		}
	}
	private void createCreationFactory(ServiceProvider.Service service, OslcResourceInfo resourceInfo)
	{
		String title = "OSLC creation factory for " +
		resourceInfo.getOslcName();
		// The creation and query URIs are the same; for example, structure MXASSET gives B +
		// "os/mxasset", with its shape at B + "shapes/mxasset".
		String creationURI = publicURI + "os/" + resourceInfo.getOsName().toLowerCase();
		String shapeURI = publicURI + "shapes/" + resourceInfo.getOsName().toLowerCase();

		// Namespace and OSLC name are concatenated directly, so the namespace has to end with its
		// own separator.
		String resourceTypeURI = resourceInfo.getOslcNamespace() + resourceInfo.getOslcName();

		// When no usages are configured, the factory is marked with the OSLC core default usage.
		Set<String> usageSet = resourceInfo.getUsageURISet();
		if(usageSet == null) {
			usageSet = new HashSet<String>();
			usageSet.add("http://open-services.net/ns/core#default");
		}
		service.addCreationFactory(creationURI, uriToSet(resourceTypeURI),
				usageSet, uriToSet(shapeURI), title);

	}

	/**
	 * Wraps the arguments in a HashSet, so duplicates collapse; a null array yields null.
	 */
	private Set<String> uriToSet(String... uris)
	{
		if (uris == null)
			return null;
		Set<String> setRT = new HashSet<String>();
		for (String uri : uris)
		{
			setRT.add(uri);
		}
		return setRT;
	}

	private void createQueryBase(ServiceProvider.Service service, OslcResourceInfo resourceInfo){
		String title = "OSLC query capability for " +
		resourceInfo.getOslcName();
		String queryURI = publicURI + "os/" + resourceInfo.getOsName().toLowerCase();
		String rtURI = resourceInfo.getOslcNamespace() + resourceInfo.getOslcName();
		// The resource's usage set is passed as is, possibly null, unlike the creation factory,
		// which substitutes the default usage; no shape is given.
		service.addQueryCapability(queryURI,
				uriToSet(rtURI), resourceInfo.getUsageURISet(), null, title);

	}

	private void createAllSavedQueryBase(ServiceProvider.Service service, OslcResourceInfo resourceInfo)throws RemoteException,
	MXException
	{
		Map<String, SavedQueryInfo> savedQueries = resourceInfo.getSavedQueryMap() ;
		// When no saved queries are configured, the public saved queries of the structure's
		// application are published instead.
		if(savedQueries == null || savedQueries.size() == 0)
		{
			addSavedQueriesFromApp(service, resourceInfo);
		}else
		{
			Set<Entry<String, SavedQueryInfo>> set = savedQueries.entrySet();
			boolean hasNonJAVAClassQueries = false;
			for(Entry<String, SavedQueryInfo> entry :set)
			{
				SavedQueryInfo savedQuery = entry.getValue();
				addSavedQueryAsQueryCapability(service, savedQuery, resourceInfo);
				// Application queries are added as well only when every configured query has a
				// method. For example, two configured queries that both have methods yield those
				// two plus the application's queries, while a single query without a method stops
				// the application's queries from being added.
				if(savedQuery.getMethod() == null)
					hasNonJAVAClassQueries = true;

			}
			if(!hasNonJAVAClassQueries)
				addSavedQueriesFromApp(service, resourceInfo);
		}
	}

	private void addSavedQueriesFromApp(ServiceProvider.Service service, OslcResourceInfo resourceInfo) throws MXException, RemoteException {
		MosInfo objStrInfo = ObjectStructureCache.getInstance().getMosInfo(resourceInfo.getOsName().toUpperCase());
		// Without an authorizing application, no saved queries can be found, so none are added.
		String appName = objStrInfo.getAuthApp();
		if(appName == null){
			oslcLogger.debug("no app associated with " + objStrInfo.getIntObjectName() + " => no saved query");
			return;
		}
		List<SavedQueryInfo> queryList = MaxSavedQueryProcessor.getAllPublicSavedQueries(appName, userInfo);
		for (SavedQueryInfo savedQuery : queryList)
		{
			addSavedQueryAsQueryCapability(service, savedQuery, resourceInfo);
		}
	}

	private void addSavedQueryAsQueryCapability(ServiceProvider.Service service,
			SavedQueryInfo savedQuery, OslcResourceInfo resourceInfo) throws MXException
	{
		String title = "OSLC query capability ";
		if (savedQuery.getDescription() != null)
			title += savedQuery.getDescription();

		String queryURI = null;
		try
		{
			// For example, saved query "MY QUERY" on MXWO gives B + "os/mxwo?savedQuery=MY+QUERY",
			// because URLEncoder turns spaces into "+".
			queryURI = publicURI + "os/" + resourceInfo.getOsName().toLowerCase() + "?savedQuery=" +
			URLEncoder.encode(savedQuery.getName(),"UTF-8");

		// Parameterised queries get a template that clients fill in; see getParamURITemplate.
		if (savedQuery.getParameterInfo() != null)
			queryURI += getParamURITemplate(savedQuery.getParameterInfo());
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this path is not expected; it reports the
			// clause name.
			String[] params = { savedQuery.getClauseName() };
			throw new MXApplicationException("oslc", "savedqueryencoding", params);
		}

		String resourceType = resourceInfo.getOslcNamespace() + resourceInfo.getOslcName();

		// Usages are merged in three steps: the default marker when the query is the default, then
		// the resource's usages, then the query's own; the set removes repeats.
		Set<String> usageSet = new HashSet<String>();
		if(savedQuery.isDefault()){
			usageSet.add("http://open-services.net/ns/core#default");
		}
		if(resourceInfo.getUsageURISet() != null)
			usageSet.addAll(resourceInfo.getUsageURISet());
		if(savedQuery.getUsage() != null)
			usageSet.addAll(savedQuery.getUsage());
		service.addQueryCapability(queryURI, uriToSet(resourceType), usageSet,
				null, title);
	}

	/**
	 * Builds one "&sqp:name=" pair per parameter whose value is the encoded placeholder; for
	 * example, "siteid" becomes "&sqp:siteid=%7Bsiteid%7D". Pairs follow the map's iteration
	 * order, and the caller only passes a non-null map.
	 */
	private String getParamURITemplate(Map<String, Class> paramTypes) throws MXException {

		if (paramTypes == null)
			return null;

		Set<Entry<String, Class>> set = paramTypes.entrySet();

		StringBuffer strb = new StringBuffer();
		for(Entry<String, Class> entry:set)
		{
			try {
				strb.append("&sqp:" + entry.getKey() + "="+ URLEncoder.encode("{"+entry.getKey()+"}", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				String[] params = { entry.getKey() };
				throw new MXApplicationException("oslc", "savedqueryencoding", params);
			}
		}

		return strb.toString();
	}

}
