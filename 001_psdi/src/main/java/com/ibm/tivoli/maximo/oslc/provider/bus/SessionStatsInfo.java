/*
 * Reads WebSphere HTTP session counters over JMX for each app named in the request's apps
 * parameter. The counters for each app are grouped in a resource keyed by app name under the apps
 * property. The SessionStatsMXBean interface is loaded by name and called through reflection, so
 * the class needs no compile-time dependency on it.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SessionStatsInfo  extends BaseResourceHandler {
    public static final String APP_NAME = "maximo";

  public SessionStatsInfo(BusResourceInfo resInfo, String contextURI) {
    super(resInfo, contextURI);
  }
  
  @Override
  public BusResource handleRequest(ResourceContext resCtx, BusRequest request) throws MXException, RemoteException {
     BusResource  map = createThisResource(false);
     BusResource  br = null;

     try {
    	 br = new BusResource();

    	 String apps = request.getApps();

    	 // A null or empty apps value falls back to the single app maximo. "a,b" yields entries a
    	 // and b; split keeps spaces, so "a, b" queries " b".
    	 if(apps == null || "".equals(apps)) {
    		 apps = "maximo";
    	 }
    	 String[] appsToMonitor = apps.split(",");

       for(String appName: appsToMonitor)
       {
      		 br.setProperty(appName, getSessionStatsInfo(appName, request));
      	 }

    	 map.setProperty(request.isLeanJson() ? "apps" : "spi:apps", br);

     }
     catch (Exception e) {
       throw new MXApplicationException("monitor","mmimonitor",e);
     }
     return map;
  } 
  
  
  /**
   * Looks up the MBean WebSphere:type=SessionStats,name=default_host/<appName>, for example
   * default_host/maximo.
   */
  protected  BusResource getSessionStatsInfo(String appName, BusRequest request) throws RemoteException, MXException {
		@SuppressWarnings("rawtypes")
		Class[] noparams = null;
		MBeanServer mbs = null;
    BusResource map = new BusResource();

    try{
      mbs = ManagementFactory.getPlatformMBeanServer();
  		ObjectName servletMBean = new ObjectName("WebSphere:type=SessionStats,name=default_host/"+appName);

     	// When the MBean is not registered, the method returns an empty resource, so the app key
     	// still appears but without counters.
     	if(mbs.isRegistered(servletMBean)) {
       		// Class.forName throws when the WebSphere class is absent. The catch below absorbs
       		// that exception.
       		Class servletMxBean = Class.forName("com.ibm.websphere.session.monitor.SessionStatsMXBean");
    		Object servletStats = JMX.newMXBeanProxy(mbs, servletMBean, servletMxBean);
    		Method getActiveCount       = servletMxBean.getMethod("getActiveCount",noparams);
    		Method getLiveCount       = servletMxBean.getMethod("getLiveCount",noparams);
    		Method getCreateCount     = servletMxBean.getMethod("getCreateCount",noparams);
    		Method getInvalidatedCountbyTimeout     = servletMxBean.getMethod("getInvalidatedCountbyTimeout",noparams);
    		Method getInvalidatedCount     = servletMxBean.getMethod("getInvalidatedCount",noparams);


            // Each counter is read through the MXBean proxy by reflective invoke with no
            // arguments.
            map.setProperty(request.isLeanJson() ? "activeCount" : "spi:activeCount", getActiveCount.invoke(servletStats,null));
            map.setProperty(request.isLeanJson() ? "liveCount" : "spi:liveCount", getLiveCount.invoke(servletStats,null));
            map.setProperty(request.isLeanJson() ? "createCount" : "spi:createCount", getCreateCount.invoke(servletStats,null));
            map.setProperty(request.isLeanJson() ? "invalidatedCount" : "spi:invalidatedCount", getInvalidatedCount.invoke(servletStats,null));
            map.setProperty(request.isLeanJson() ? "invalidatedCountbyTimeout" : "spi:invalidatedCountbyTimeout", getInvalidatedCountbyTimeout.invoke(servletStats,null));
  		}
    }catch(Exception e){
  		  e.printStackTrace();
  		}
  		return map;
  	}
}
