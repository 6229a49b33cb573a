/*
 * Plain holder of a timestamp and a url, both kept as strings and null until set.
 */
package com.dalririo.business;

/*
 * custDBDataset class
 */
public class custDBDataset {
	private String timestamp;
	private String url;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
