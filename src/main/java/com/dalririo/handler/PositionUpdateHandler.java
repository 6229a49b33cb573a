/*
 * Turns an XML list of Position elements into custDataset objects with a SAX parser. One shared
 * buffer collects character data and is emptied at every opening tag. At each closing leaf tag it
 * therefore holds just that element's text, which is stored on the current dataset as a string.
 * The closing Position tag appends the dataset to the list that startDocument creates, so
 * getParsedData returns null before parsing.
 */
package com.dalririo.handler;

import com.dalririo.business.custDataset;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PositionUpdateHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private StringBuilder mCurrentValue = new StringBuilder();
	
	private ArrayList<custDataset> myListCustDataset;
	
	/**
	 * Starts as a placeholder; leaf tags seen before the first Position write into this object,
	 * which is never added to the list.
	 */
	private custDataset mycustDataset = new custDataset();


	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public ArrayList<custDataset> getParsedData() {
		return this.myListCustDataset;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		myListCustDataset = new ArrayList<custDataset>();
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("Position")) {
			this.mycustDataset = new custDataset();
		}
		// Cleared for every element, not only the ones read, so text from an earlier sibling never
		// leaks into the next value.
		this.mCurrentValue.setLength(0);

	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Tag names are matched case-sensitively, so Position and posId must appear exactly as
		// written here.
		if (localName.equals("Position")) {
			this.myListCustDataset.add(this.mycustDataset);
		} 
		else if(localName.equals("posId")){
			mycustDataset.setPosId(mCurrentValue.toString());
		}
		else if(localName.equals("nbPoller")){
			mycustDataset.setNbPoller(mCurrentValue.toString());
		}
		else if(localName.equals("avgPoll")){
			// The avgPoll element feeds the average note and nbVues the view count; no value is
			// parsed or checked here.
			mycustDataset.setAvgNote(mCurrentValue.toString());
		}
		else if(localName.equals("avgOverAll")){
			mycustDataset.setOverAllNote(mCurrentValue.toString());
		}
		else if(localName.equals("nbVues")){
			mycustDataset.setNbViews(mCurrentValue.toString());
		}
		
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		mCurrentValue.append(ch, start, length);
	}

}
