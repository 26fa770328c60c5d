package com.ibm.tivoli.maximo.miniapps.control;

/**
 * A mini-app bean that rewrites the mini-app's style sheet before it is sent.
 */
public interface CssFilterable
{
	/**
	 * css is null when the mini-app has no style sheet. A blank result writes no style element.
	 */
	String filterCss(String css, MiniAppControl control);
}
