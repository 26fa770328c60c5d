package com.ibm.tivoli.maximo.miniapps.control;

import java.util.List;

/**
 * A mini-app bean whose page needs style sheets or scripts besides the mini-app's own.
 */
public interface HasExtraResources
{
	/**
	 * Each resource is written as a stylesheet link, ahead of the mini-app's own style sheet.
	 */
	List<WebResource> getExtraResources(String servletBaseUrl, String miniappBaseUrl);
}
