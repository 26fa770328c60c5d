/*
 * Reports which tenants are loaded into which server caches and returns them as a collection under
 * the allCaches property. The optional cacheName and tenantCode query parameters, carried by
 * BusRequest, narrow the result. Lean JSON selects property names without a prefix; otherwise
 * every name gets the spi: prefix.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import psdi.server.MXServer;
import psdi.util.MXException;

public class MTCacheAnalyzerHandler  extends BaseResourceHandler {

  public MTCacheAnalyzerHandler(BusResourceInfo resInfo, String contextURI) {
    super(resInfo, contextURI);
  }
  
  @Override
  public BusResource handleRequest(ResourceContext resCtx, BusRequest request) throws MXException, RemoteException {
     BusResource  map = createThisResource(false);
     map.setProperty(request.isLeanJson() ? "allCaches" : "spi:allCaches", getTenantCaches(request));
     return map;
  } 
  
  @SuppressWarnings("rawtypes")
  private BusResourceCollection getTenantCaches(BusRequest request) throws MXException, RemoteException {
	  String chName = request.getCacheName();
      String tenantCode = request.getTenantCode();
	  BusResourceCollection caches = new BusResourceCollection();
	  if (chName != null) {
		  Set<String> allCaches = MXServer.getMXServer().getLoadedTenants(chName);
		  if (tenantCode == null) {
			  BusResource cache = new BusResource();
			  caches.addResource(cache);
			  cache.setProperty(request.isLeanJson() ? "cacheName" : "spi:cacheName",chName);
			  cache.setProperty(request.isLeanJson() ? "tenants" : "spi:tenants",allCaches);
		  } else {
			  if ((allCaches != null) && (allCaches.contains(tenantCode))) {
				  BusResource cache = new BusResource();
				  caches.addResource(cache);
				  cache.setProperty(request.isLeanJson() ? "cacheName" : "spi:cacheName",chName);
				  // In this case tenants holds the single tenant code string rather than a set.
				  cache.setProperty(request.isLeanJson() ? "tenants" : "spi:tenants",tenantCode);
			  }
		  }
		  return caches;
	  }
	  // With no cache name, every loaded cache is examined through the full cache-to-tenants map.
	  Map  <String, Set<String>> allCaches = MXServer.getMXServer().getLoadedTenants();
	  Iterator itr = allCaches.keySet().iterator();
	  while (itr.hasNext()) {
		  String cacheName = (String) itr.next();
		  if (tenantCode == null) {
			  BusResource cache = new BusResource();
			  caches.addResource(cache);
			  cache.setProperty(request.isLeanJson() ? "cacheName" : "spi:cacheName",cacheName);
			  cache.setProperty(request.isLeanJson() ? "tenants" : "spi:tenants",allCaches.get(cacheName));
		  } else {
			  Set<String> tc = allCaches.get(cacheName);
			  if ((tc != null) && (tc.contains(tenantCode))) {
				  BusResource cache = new BusResource();
				  caches.addResource(cache);
				  // Only the cache name is set here; no tenants property is added when filtering
				  // by tenant alone.
				  cache.setProperty(request.isLeanJson() ? "cacheName" : "spi:cacheName",cacheName);
			  }
		  } 		  
	  }
	  return caches;  
  }
}
