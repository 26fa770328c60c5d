package com.ibm.tivoli.maximo.miniapps.control;

/**
 * A mini-app bean told when its mini-app is reset (the "reset" event).
 */
public interface ResetListener
{
	/**
	 * Called when the mini-app's reset event arrives; drop whatever the next request can rebuild.
	 */
	void onReset();
}
