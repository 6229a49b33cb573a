package com.cyvivik.feedget;

/**
 * Common entry points of the components: debug traces and version.
 */
public interface KTIComponentInfos
{
	/**
	 * Permet d'activer le 'niveau trace' pour déboguer
	 * 
	 * @param debugMode
	 */
	void setDebugMode(boolean debugMode);

	/**
	 * Return the component version
	 * 
	 * @return
	 */
	String componentVersion();
}
