/*
 * Parses an XML list of playback sources, where each item element becomes a Source built from its
 * name, playurl and tn attributes. The String overload wraps the text in a byte stream and
 * delegates to the stream overload, which closes the stream in finally.
 */
package com.privinor.parser;

import com.privinor.bean.Source;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SourceParser {
	
	public static ArrayList<Source> parserXml(String xml) {
		ArrayList<Source> sources = null;
		// Null or empty text returns null without parsing.
		if(xml != null && !"".equals(xml)){
			// getBytes uses the platform default charset, and the parser then reads those bytes
			// back.
			ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
			sources = parserXml(in);
		}
		return sources;
	}
	
	public static ArrayList<Source> parserXml(InputStream in) {

		ArrayList<Source> sources = null;
		try {
			sources = new ArrayList<Source>();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the pull parser work out the encoding from the document.
			parser.setInput(in, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("item")) {
						Source source = new Source();
						source.name = parser.getAttributeValue(null, "name");
						source.url = parser.getAttributeValue(null, "playurl");
						// tn must be an integer; otherwise Integer.parseInt throws
						// NumberFormatException, which none of the catch clauses below handle.
						source.tn = Integer.parseInt(parser.getAttributeValue(null, "tn"));
						sources.add(source);
					}

					break;
				}
				eventType = parser.next();
			}
		} catch (MalformedURLException e) {
			// Any I/O or XML failure drops the items read so far and returns null.
			sources = null;
		} catch (IOException e) {
			sources = null;
		}catch (XmlPullParserException e) {
			sources = null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return sources;
	}
}
