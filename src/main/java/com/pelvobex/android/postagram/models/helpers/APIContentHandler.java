/*
 * SAX handler that fills a caller-supplied APIResult while an XML document is parsed. startElement
 * records the name of the element being read, and endElement clears it. characters routes text
 * into the result field that matches that name. Text inside elements other than message, result,
 * reference and action is dropped.
 */
package com.pelvobex.android.postagram.models.helpers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class APIContentHandler extends DefaultHandler {
	
	@SuppressWarnings("unused")
	private static final String TAG = "Postagram/APIcontentHandler";
	
	private APIResult resObj;
	protected String tag;
	
	public APIContentHandler(APIResult obj) {
		this.resObj = obj;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Parsers that are not namespace-aware may report an empty local name, so the qualified
		// name is used in that case.
		tag = localName != null && !localName.equals("") ? localName : qName;
		super.startElement(uri, localName, qName, attributes);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text after an element's end, such as indentation, belongs to no field.
		tag = "";
		super.endElement(uri, localName, qName);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A parser may split one element's text over several calls. Message and action therefore
		// append each chunk to what is already there, while result and reference keep only the
		// last chunk delivered.
		String phrase = new String(ch, start, length);
		if (tag.equals("message")) {
			resObj.message = resObj.message == null ? phrase : (resObj.message + phrase);
		} else if (tag.equals("result")) {
			resObj.result = phrase;
		} else if (tag.equals("reference")) {
			resObj.reference = phrase;
		} else if (tag.equals("action")) {
			resObj.action = resObj.action == null ? phrase : (resObj.action + phrase);
		}
		super.characters(ch, start, length);
	}
}
