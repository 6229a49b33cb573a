/*
 * Serializable holder of an image's name, url, version and ImageType use, filled through setters;
 * Java serialization writes all four fields.
 */
package com.dalririo.business;

import java.io.Serializable;

/*
 * ImageInformation class
 */
public class ImageInformation implements Serializable {
	/**
	 * Fixed id, so a stored copy still reads back after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String url;
	/**
	 * Zero until setVersion is called.
	 */
	private int version;
	private ImageType use;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setUse(ImageType use) {
		this.use = use;
	}
}
