/*
 * Builds full paths for log files under the configured logging root folder. Both static methods
 * look settings up the same way: if the server has no name yet, the root folder and server name
 * come from maximo.properties on the classpath, otherwise from the running server. getFileName
 * prefixes the file with host and server name, while getThreadFileName keeps the given name.
 */
package psdi.util.logging;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import psdi.server.MXServer;
import psdi.util.MXProperties;

public class LoggerHelper {
	
	   public static String getFileName(String file){
		      
		      try{
		         
		         String serverName ="";
		         String defaultFolder ="";
		         // A null server name means the settings cannot come from the server, so the
		         // properties file is read instead.
		         if (MXServer.getMXServer().getName() == null)
		         {
		            Properties prop = null;
		                     URL u = MXServer.getMXServer().getClass().getResource("/maximo.properties");
		                     prop = MXProperties.loadProperties(u.openStream(), false);
		                     defaultFolder = prop.getProperty("mxe.logging.rootfolder");
		                     serverName = prop.getProperty("mxe.name");
				} else {
				       serverName = MXServer.getMXServer().getName();
				       defaultFolder = MXServer.getMXServer().getProperty("mxe.logging.rootfolder");
				}		            
	            InetAddress i = InetAddress.getLocalHost();
		         file = i.getHostName()+"_"+serverName+"_"+file;
		         // The regex matches colons and forward slashes, and it runs after the prefix is
		         // added. Example: host h1, server MX:1, file a/b.log gives h1_MX_1_a_b.log.
		         file = file.replaceAll("[\\:/]","_");
		         // A null or empty root folder falls back to FldDefltFolder.subfolder.
		         if ((defaultFolder == null) || (defaultFolder.length() == 0)){
		            return (FldDefltFolder.subfolder +File.separator+ file);
		         }else{
		            return defaultFolder + File.separatorChar + file;
				}	
		      }catch ( Exception e ){
		         e.printStackTrace();
		         return (FldDefltFolder.subfolder +File.separator+ file);
		      }
		   }
		   
	   public static String getThreadFileName(String file){
		      
		      try{
		         
		         String serverName ="";
		         String defaultFolder ="";
		         if (MXServer.getMXServer().getName() == null)
		         {
		            Properties prop = null;
		                     URL u = MXServer.getMXServer().getClass().getResource("/maximo.properties");
		                     prop = MXProperties.loadProperties(u.openStream(), false);
		                     defaultFolder = prop.getProperty("mxe.logging.rootfolder");
		                     serverName = prop.getProperty("mxe.name");
		         } else {
				       serverName = MXServer.getMXServer().getName();
				       defaultFolder = MXServer.getMXServer().getProperty("mxe.logging.rootfolder");
		         }		            
		         // No host or server prefix is added here.
		         file = file.replaceAll("[\\:/]","_");
		         if ((defaultFolder == null) || (defaultFolder.length() == 0)){
		            return (FldDefltFolder.subfolder +File.separator+ file);
		         }else{
		            return defaultFolder + File.separatorChar + file;
		         }	
		      }catch ( Exception e ){
		         e.printStackTrace();
		         return (FldDefltFolder.subfolder +File.separator+ file);
		      }
		   }
}
