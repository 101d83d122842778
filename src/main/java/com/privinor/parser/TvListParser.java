/*
 * Builds channel lists from several sources. The XML parser turns a URL, a string or a local file
 * into a TvList holding header menu data and channels whose stream URLs come from CDATA inside url
 * elements. readDiyList turns a plain-text name/URL file on the SD card into channels. Other
 * helpers fetch a version string and a notice over HTTP and download a recommend XML to a file.
 * isXmlNewVer stores the version it checks in currentXmlVersion, and writeFile later saves that
 * field as the last version, so isXmlNewVer must run before writeFile.
 */
package com.privinor.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.privinor.bean.Channel;
import com.privinor.bean.Source;
import com.privinor.bean.TvList;
import com.privinor.util.ConstantUtil;
import com.privinor.util.DownloadUtil;
import com.privinor.util.FileUtil;
import com.privinor.util.HttpUtil;
import com.privinor.util.LogUtils;
import com.privinor.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TvListParser {
	private static final String TAG = TvListParser.class.getSimpleName();
	/**
	 * Shared between isXmlNewVer, which sets it, and writeFile, which persists it; it stays empty
	 * until isXmlNewVer runs.
	 */
	private static String currentXmlVersion = "";
	
	/**
	 * Returns null when the HTTP stream cannot be opened or when parsing fails.
	 */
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

	/**
	 * Key under which FileUtil stores the version of the last XML written to disk.
	 */
	private static final String SAVE_VERSION_VALUE = "save_version";

	/**
	 * Walks the pull-parser events. A header tag fills the server and the menu maps, and a channel
	 * tag builds a Channel and then reads its child url elements itself, up to the channel end
	 * tag. Returns null on I/O or XML errors, and closes the stream in finally.
	 */
	@SuppressLint("UseSparseArrays")
	private static TvList parserXml(InputStream in) {

		System.out.println(StringUtil.dateString() + "parserXml start");

		TvList tvlist = new TvList();
		ArrayList<Channel> channels = new ArrayList<Channel>();
		try {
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

							// classes holds id-name pairs; "1-News, 2-Sports" gives menu {1=News,
							// 2=Sports}, ids [1, 2] and order_value {News=1, Sports=2}. An entry
							// without '-' throws ArrayIndexOutOfBoundsException, which the catches
							// below do not handle.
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
						Channel channel = new Channel();
						channel.setNum(parser.getAttributeValue(null,
								"classnum"));
						channel.setEpg(parser.getAttributeValue(null, "epg"));

						channel.setIcon(parser.getAttributeValue(null, "icon"));
						channel.setTitle(parser.getAttributeValue(null, "name"));
						// tn must be an integer; a NumberFormatException is not caught here.
						channel.setTn(Integer.parseInt(parser.getAttributeValue(null, "tn")));

						// The class attribute must be present; its comma-separated parts become
						// the channel's types.
						String[] types = parser
								.getAttributeValue(null, "class").split(",");
						channel.setTypes(types);

						// The channel is added before its sources are read; they are attached to
						// the same object at the end of this branch.
						channels.add(channel);

						ArrayList<Source> sources = new ArrayList<Source>();
						// nextTag skips whitespace and stops at the next start or end tag, so the
						// loop ends on the channel's end tag. Only url children are expected: any
						// other child ends the loop at its own end tag, and the require below then
						// throws.
						while (parser.nextTag() != XmlPullParser.END_TAG) {

							if (parser.getName().equals("url")) {

								// nextToken reports CDATA sections as their own tokens, and only
								// those become sources. Plain text inside url is ignored, and a
								// url holding two CDATA blocks yields two sources.
								while (parser.nextToken() != XmlPullParser.END_TAG) {
									if (parser.getEventType() == XmlPullParser.CDSECT) {
										Source source = new Source();
										source.setUrl(parser.getText());
										sources.add(source);
									}
								}
								// Checks that the parser stands on the url end tag before the next
								// sibling is read.
								parser.require(XmlPullParser.END_TAG, null,
										"url");
							}

						}
						parser.require(XmlPullParser.END_TAG, null,
								"channel");
						channel.setSources(sources);
					}
					break;
				}
				eventType = parser.next();
			}
			// Channels are attached only after the whole document has been parsed.
			tvlist.setChannels(channels);
			System.out.println(StringUtil.dateString() + "parserXml end");
		} catch (MalformedURLException e) {
			Log.i(TAG, e.toString());
			// Setting null means a partly parsed list is never returned.
			tvlist = null;
		} catch (IOException e) {
			Log.i(TAG, e.toString());
			tvlist = null;
		} catch (XmlPullParserException e) {
			Log.i(TAG, e.toString());
			tvlist = null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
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
	
	/**
	 * Records newXmlVer for a later writeFile, and returns true when it differs from the version
	 * saved by FileUtil. newXmlVer must not be null.
	 */
	public static boolean isXmlNewVer(Context mContext, String newXmlVer){
		currentXmlVersion = newXmlVer;
		String lastSaveVersion = FileUtil.parseStringData(mContext, SAVE_VERSION_VALUE);
		LogUtils.specialLog("isXmlNewVer : lastVersion = " + lastSaveVersion + " new Ver = " + newXmlVer);
		
		return !newXmlVer.equals(lastSaveVersion);
	}
	
	/**
	 * 从网站上获取到显示消息的内容
	 * @param mContext
	 */
	public static void getNoteTextFromNet(final Context mContext){
		// Runs on a new thread. It first loads the cached notice into
		// ConstantUtil.noteTextFromNet, then replaces both the field and the cache only when the
		// fetch returns non-empty text, so a failed fetch keeps the cached notice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConstantUtil.noteTextFromNet = FileUtil.parseStringData(mContext, "note_from_net");
				String noteJson = getJsonFromNet("http://service.tvvendor.example:10086/live/Message");
				if(!TextUtils.isEmpty(noteJson)){
					ConstantUtil.noteTextFromNet = noteJson;
					FileUtil.saveStringData(mContext, "note_from_net", noteJson);
				}
				LogUtils.specialLog("test : " + ConstantUtil.noteTextFromNet);
			}
		}).start();
	}
	
	/**
	 * 从网络url上获取到相应的版本号
	 * @param url
	 */
	public static String getNetVersion(String url) {
		// Returns the JSON version field, or null when the download, the JSON parse or the key
		// lookup fails, or when the value is empty; all exceptions are swallowed.
		String version = null;
		try {
			String json = HttpUtil.getString(url, 30000);
			JSONObject jsonObj = new JSONObject(json);
			String json_version = jsonObj.getString("version");
			if(!TextUtils.isEmpty(json_version)){
				version = json_version;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * 从网络上下载相应的数据
	 * @param url
	 */
	public static String getJsonFromNet(String url){
		// Never returns null: a non-200 status or an exception gives an empty string. Lines are
		// joined without separators, so a body "a\nb" comes back as "ab".
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.e("Utils : ", "Failed to download file");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closes the response stream with its connection
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}

	/**
	 * 将内容写到本地xml文件中。
	 * @param mContext
	 * @param path
	 * @param fileName
	 * @param xmlContent
	 */
	public static boolean writeFile(Context mContext, String path, String fileName, String xmlContent){
		// Overwrites the file with xmlContent. The saved version is updated to currentXmlVersion
		// only after the write and close succeed, so a failed write leaves the old version
		// recorded.
		boolean isSuc = true;
		File file = new File(path,fileName);
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
			fileWriter.write(xmlContent);
			fileWriter.flush();
			fileWriter.close();
			FileUtil.saveStringData(mContext, SAVE_VERSION_VALUE, currentXmlVersion);
		} catch (IOException e) {
			isSuc = false;
			e.printStackTrace();
		} finally {
			try {
				if (fileWriter != null) fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}



	/**
	 * 如果在sd卡中找到diy list 则读取文件内容，并解析
	 */

	public static ArrayList<Channel> readDiyList(){
		// Returns null when no DIY list file is found or any exception occurs; otherwise it
		// returns a possibly empty list with one channel per usable line.
		String DIY_List_Path = FileUtil.findFileInSDCard(ConstantUtil.DIY_LIST);
		if(!TextUtils.isEmpty(DIY_List_Path)){
			LogUtils.specialLog("has file");
			FileInputStream fin = null;
			InputStream is = null;
			try {
				fin = new FileInputStream(DIY_List_Path);
				// available() is taken as the file length, and the whole file is read into one
				// buffer.
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);

				String fileCharset = null;
				File file = new File(DIY_List_Path);
				is = new FileInputStream(file);
				// A second stream reads just the first three bytes to choose the charset;
				// everything else is decoded as GBK.
				byte[] head = new byte[3];
				is.read(head);
				is.close();
				//文件编码为 UTF-8
				if(head[0]==-17 && head[1]==-69 && head[2] ==-65) {
					fileCharset = "UTF-8";
					System.out.println(file.getName() + "：编码为UTF-8");
				} else {
					fileCharset = "GBK";
					System.out.println(file.getName() + "：可能是GBK，也可能是其他编码");
				}
				// the BOM itself is not part of the text
				String res = "UTF-8".equals(fileCharset) ? EncodingUtils.getString(buffer, 3, length - 3, fileCharset)
						: EncodingUtils.getString(buffer, fileCharset);

				fin.close();

				// Splits on both LF and CRLF line ends.
				String[] lineText = res.split("\r?\n");
				LogUtils.specialLog("lineText : " + lineText.length);
				ArrayList<Channel> channelList = new ArrayList<Channel>();
				for (int i = 0; i < lineText.length; i++) {
					String formateLine = lineText[i].replace(" ", "");
					LogUtils.specialLog(formateLine.length() + " formateLine = " + formateLine);
					//进行解析
					if(!TextUtils.isEmpty(formateLine) && formateLine.length() > 2){ //就算是只有换行，或者空格，这个都大于0
						Channel channel = getChannelInLine(formateLine);
						if(channel != null){
							channelList.add(channel);
						}
					}
				}
				return channelList;
			}catch (Exception e){
				e.printStackTrace();
			} finally {
				DownloadUtil.closeInStream(fin);
				DownloadUtil.closeInStream(is);
			}

		}
		return null;
	}

	/**
	 * Tries the separators in order (ASCII comma, pipe, full-width comma), and the first split
	 * giving exactly two parts wins. "A,b|c" gives title A and URL b|c. "A,b,c" and "A," give no
	 * split of two parts (split drops trailing empty strings), so they return null.
	 */
	private static Channel getChannelInLine(String lineText){
		String[] itemInfo = new String[0];
		if(lineText.split(",").length == 2){
			itemInfo = lineText.split(",");
		}
		else if(lineText.split("\\|").length == 2){
			itemInfo = lineText.split("\\|");
		}
		else if(lineText.split("，").length == 2){
			itemInfo = lineText.split("，");
		}
		LogUtils.specialLog("itemInfo.length = " + itemInfo.length);
		if(itemInfo == null || itemInfo.length != 2){
			return null;
		}

		Channel channel = new Channel();
		channel.setTitle(itemInfo[0]);
		// A DIY channel always gets tn 1 and a single source with an empty name and tn 0.
		channel.setTn(1);
		ArrayList<Source> sourceList = new ArrayList<Source>();
		Source source = new Source();
		source.name = "";
		source.tn = 0;
		source.url = itemInfo[1];
		sourceList.add(source);
		channel.setSources(sourceList);
		return channel;
	}

	/**
	 * Fetches the recommend XML for this device, with Build.MODEL URL-encoded into the query, and
	 * copies it into localFilePath 1 KB at a time. Returns true only after the whole body has been
	 * written; both streams are also closed in finally.
	 */
	public static boolean downloadRecomXML(Context mContext, String localFilePath){
		boolean isSuccessful = false;
		LogUtils.specialLog("Download Recom XML");
		InputStream is = null;
		OutputStream os = null;
		try {
			String xmlUrl = "http://live.tvvendor.example:10086/liveApk/Index?product=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                    + "&type=orangetv_recom";
			// 使用javanet标准url
			URL url = new URL(xmlUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(20000);
			conn.connect();
			is = conn.getInputStream();
			byte[] buf = new byte[1024 * 1];
			int len = 0;
			// The output file is opened only after the response stream is obtained, so a failed
			// connection leaves an existing file untouched.
			os = new FileOutputStream(localFilePath);
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.close();
			is.close();
			isSuccessful = true;
			LogUtils.specialLog("Download Recom XML success");
		}  catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			DownloadUtil.closeOutStream(os);
			DownloadUtil.closeInStream(is);
		}
		return isSuccessful;
	}

}
