package com.dalririo.handler;

import com.dalririo.business.custDBDataset;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of the time and link elements into one custDBDataset, which getParsedData
 * returns.
 */
public class DatabaseUpdateHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean in_time = false;
	private boolean in_link = false;
	
	private String time = "";
	private String url = "";
	
	private custDBDataset mycustDataset = new custDBDataset();


	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public custDBDataset getParsedData() {
		return this.mycustDataset;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Matching on localName relies on WebService making its parsers namespace-aware.
		if (localName.equals("time")) {
			this.in_time = true;
		} else if (localName.equals("link")) {
			this.in_link = true;
		}

	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("time")) {
			// The dataset gets the text only at the closing tag, after every chunk has arrived.
			this.mycustDataset.setTimestamp(this.time);
			this.in_time = false;
		} else if (localName.equals("link")) {
			this.mycustDataset.setUrl(this.url);
			this.in_link = false;
		} 

	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// Appends because SAX may split one element's text across several characters calls.
		if(this.in_time)
			this.time += new String(ch, start, length);
		else if(this.in_link)
			this.url += new String(ch, start, length); 
	}

}
