/*
 * Parses a form of the channel-list XML in which each channel tag carries its id (pid) and a
 * single stream URL (src) as attributes, rather than child url elements. It accepts a URL, XML
 * text or a local file. The stream parser returns null on any exception or when the document
 * contains no channels, and closes the stream in finally.
 */
package com.privinor.parser;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.privinor.bean.Channel;
import com.privinor.bean.TvList;
import com.privinor.util.HttpUtil;
import com.privinor.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TvListParser_64ma {

	public static TvList getTvList(String url) {
		TvList tvList = null;
		InputStream in = HttpUtil.getInputStream(url, 30000);
		if (in != null) {
			tvList = parserXml(in);
		}
		return tvList;
	}

	public static TvList parserXml(String xml) {
		TvList tvList = null;
		if (xml != null && !"".equals(xml)) {
			ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
			tvList = parserXml(in);
		}
		return tvList;
	}

	@SuppressLint("UseSparseArrays")
	private static TvList parserXml(InputStream in) {

		System.out.println(StringUtil.dateString() + "parserXml start");
		// size stays 0 unless parsing reaches the end, which the check after finally depends on.
		int size = 0;
		TvList tvlist = null;
		try {
			tvlist = new TvList();
			ArrayList<Channel> channels = new ArrayList<Channel>();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("header")) {
						tvlist.setServer(parser.getAttributeValue(null,
								"server"));
						String classes = parser.getAttributeValue(null,
								"classes");
						if (classes != null) {
							HashMap<Integer, String> menu = new HashMap<Integer, String>();
							HashMap<String, Integer> order_value = new HashMap<String, Integer>();
							ArrayList<Integer> ids = new ArrayList<Integer>();

							// Same id-name format as elsewhere; "3-Movies" maps 3 to Movies in
							// menu and Movies to 3 in order_value, and adds 3 to ids.
							String[] temp = classes.trim().split(",");
							for (int i = 0; i < temp.length; i++) {
								String[] tmp = temp[i].trim().split("-");
								menu.put(Integer.parseInt(tmp[0]), tmp[1]);
								ids.add(Integer.parseInt(tmp[0]));
								order_value.put(tmp[1], Integer.parseInt(tmp[0]));
							}
							tvlist.setMenu(menu);
							tvlist.setIds(ids);
							tvlist.setOrder_value(order_value);
						}
					} else if (name.equals("channel")) {
						// Anything nested inside a channel is passed over by the outer loop, since
						// only header and channel start tags are acted on.
						Channel channel = new Channel();
						channel.setId(parser.getAttributeValue(null, "pid"));
						channel.setNum(parser.getAttributeValue(null,
								"classnum"));
						channel.setUrl(parser.getAttributeValue(null, "src"));
						channel.setEpg(parser.getAttributeValue(null, "epg"));

						channel.setIcon(parser.getAttributeValue(null, "icon"));
						channel.setTitle(parser.getAttributeValue(null, "name"));
						// A non-integer tn throws here, and the catch below turns it into a null
						// result.
						channel.setTn(Integer.parseInt(parser.getAttributeValue(null, "tn")));
						
						String[] types = parser
								.getAttributeValue(null, "class").split(",");
						channel.setTypes(types);

						channels.add(channel);
					}
					break;
				}
				eventType = parser.next();
			}
			tvlist.setChannels(channels);
			System.out.println(StringUtil.dateString() + "parserXml end");
			size = channels.size();
		} catch (Exception e) {
			e.printStackTrace();
			tvlist = null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// A document with no channel elements, for example one holding only a header, also returns
		// null.
		if (size == 0)
			tvlist = null;
		
		return tvlist;
	}

	/**
	 * A missing file returns null; otherwise parserXml closes the stream.
	 */
	public static TvList getLocalData(String path, String fileName) {
		File file = new File(path, fileName);
		TvList tvList = null;
		try {
			FileInputStream inStream = new FileInputStream(file);
			tvList = parserXml(inStream);
		} catch (FileNotFoundException e) {

		}
		return tvList;
	}

	public static TvList getLocalData() {
		// The default list is tvlist.so in the root of external storage.
		String path = Environment.getExternalStorageDirectory().getPath();
		return getLocalData(path, "tvlist.so");
	}
}
