/*
 * Builds a list of ImageInformation entries from an XML feed with a SAX parser. Each position or
 * category element opens a fresh entry, and its posID or catID, link and version children fill
 * that entry from text gathered by characters. The closing tag then sets the entry's ImageType and
 * appends it to the list. The list is created in startDocument, so getParsedData returns null
 * until a parse has begun.
 */
package com.dalririo.handler;

import com.dalririo.business.ImageInformation;
import com.dalririo.business.ImageType;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageUpdateHandler extends DefaultHandler{

	private boolean in_position = false;
	private boolean in_category = false;
	private boolean in_url = false;
	private boolean in_version = false;
	private boolean in_name = false;
	
	/**
	 * Text may arrive in several chunks, so it is appended to whichever field is open; text
	 * outside these three elements is dropped.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(in_name){
			name += new String(ch, start, length);
		}else if(in_url){
			url += new String(ch, start, length);
		}else if(in_version){
			version += new String(ch, start, length);
		}
	}

	/**
	 * The third parameter is named name, so the field must be reached through this.name.
	 */
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(localName.equals("position")){
			in_position = false;
			tmpImage.setUse(ImageType.Position);
			ImageList.add(tmpImage);
		}
		else if(localName.equals("posID") || localName.equals("catID")){
			in_name = false;
			tmpImage.setName(this.name);
		}
		else if(localName.equals("link")){
			in_url = false;
			tmpImage.setUrl(url.trim());
		}
		else if(localName.equals("version")){
			in_version = false;
			// Surrounding whitespace is trimmed first, so " 3 " gives 3; text that is not an
			// integer makes parseInt throw NumberFormatException out of the parse.
			tmpImage.setVersion(Integer.parseInt(version.trim()));
		}
		else if(localName.equals("category")){
			tmpImage.setUse(ImageType.Category);
			ImageList.add(tmpImage);
			in_category = false;
		}
	}

	public void startDocument() throws SAXException {
		ImageList = new ArrayList<ImageInformation>(); 
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("position")){
			in_position = true;
			tmpImage = new ImageInformation();
		}
		else if(localName.equals("posID") || localName.equals("catID")){
			in_name = true;
			// Each collector is reset on its opening tag, so an entry never inherits the previous
			// entry's text.
			this.name = "";
		}
		else if(localName.equals("link")){
			in_url = true;
			url = "";
		}
		else if(localName.equals("version")){
			in_version = true;
			version = "";
		}
		else if(localName.equals("category")){
			tmpImage = new ImageInformation();
			in_category = true;
		}
		
	}


	private ImageInformation tmpImage;
	private ArrayList<ImageInformation> ImageList;
	private String name, url, version;

	public ArrayList<ImageInformation> getParsedData(){
		return this.ImageList;
	}
}
