package com.cyvivik.feedget.installtracker;

import java.io.Serializable;

/**
 * One install or upgrade waiting to be sent, kept in the install tracker's store until the server
 * answers 200. The timestamp is in milliseconds.
 */
public class KTInstallInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	final long timestamp;
	final String oldVer;
	final String newVer;

	public KTInstallInfo(long timestamp, String oldVer, String newVer)
	{
		this.timestamp = timestamp;
		this.oldVer = oldVer;
		this.newVer = newVer;
	}
}
