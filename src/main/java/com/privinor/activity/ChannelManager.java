/*
 * Keeps the live-TV channel catalogue in memory as a map from menu id to channel lists, with
 * menuIds giving the on-screen order of menus. loadData reads a TvList from a local file or from
 * the network and hands it to initLiveData. initLiveData resets the map, puts the favourites menu
 * first, appends the custom and recommended menus, and then places each channel through
 * matchChannelToMenu. Callers address a channel by a menu index into menuIds plus a position in
 * that menu, usually packed into one int by compress, and the choose and step methods return such
 * packed values. Favourite toggling updates the same lists and writes to the database on a
 * background thread, and the whole class is a process-wide singleton obtained through instance.
 */
package com.privinor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Xml;

import com.android.chenxin.cxLive;
import com.android.chenxin.cxOnline;
import com.android.jtsysex.JTSysExInterface;
import com.privinor.application.MyApplication;
import com.privinor.bean.Channel;
import com.privinor.bean.ChannelType;
import com.privinor.bean.LastChannel;
import com.privinor.bean.RecomAppInfo;
import com.privinor.bean.TvList;
import com.privinor.db.LiveDataHelper;
import com.privinor.livetv2.R;
import com.privinor.parser.TvListParser;
import com.privinor.util.ConstantUtil;
import com.privinor.util.FileUtil;
import com.privinor.util.LogUtils;
import com.privinor.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class ChannelManager {
	/**
	 * Menu id to the channels in that menu. One Channel object can sit in several lists, so a flag
	 * changed on it shows in all of them. The favourites list is keyed by FAVORITE_T_ID and is
	 * removed when it empties.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<Channel>> manager = new HashMap<Integer, ArrayList<Channel>>();
	/**
	 * Server base taken from the loaded TvList; getSource puts it in front of every rewritten
	 * stream URL.
	 */
	private String tv_server = "";
	/**
	 * Menu id to its displayed title.
	 */
	private HashMap<Integer, String> menuMap;
	/**
	 * Display order of menu ids. A "menu index" elsewhere in this class is a position in this
	 * list, and initLiveData inserts the favourites id at position 0.
	 */
	private ArrayList<Integer> menuIds;
	private ArrayList<ChannelType> types;
	/**
	 * Filled by refreshRecomAppItem and returned by getRecomList.
	 */
	private ArrayList<RecomAppInfo> mRecomAppsList = new ArrayList<RecomAppInfo>();
	/**
	 * Parallel to LOCAL_ICON_LINK: a picUrl equal to LOCAL_ICON_NAME[i] maps to drawable
	 * LOCAL_ICON_LINK[i], so both arrays must keep the same length and order.
	 */
	private final String [] LOCAL_ICON_NAME = {
		"local_juhe_livetv", "local_juhe_movie"
	};
	private final int [] LOCAL_ICON_LINK = {
		R.drawable.recom_app_livetv,  R.drawable.recom_app_movies
	};
	/**
	 * 频道切换的步长：STEP_LESSEN 表示减1，STEP_ADD 表示加1
	 * */
	public static final int STEP_LESSEN = -1;
	public static final int STEP_ADD = 1;
	/**
	 * Position of the favourites menu in menuIds after initLiveData inserts it first.
	 */
	public static final int FAV_MENU_INDEX = 0;
	public static final int DIY_MENU_INDEX = 999;

	private static ChannelManager INSTANCE;
	private static final Object SYNC_LOCK = new Object();
	
	public static final String LAST_LIVE_TV_ACTION = "com.privinor.livetv2_LAST_URL";
	public static final String APP_COME_FROM = "app_come_from" ;
	
	/**
	 * Creates the singleton and, while m_online is null, the shared cxOnline built with the stored
	 * app-origin value. When no value is stored, "DEF" is written to storage so later calls read
	 * the same value. Because m_online is static, later calls to loadDataNet or initNetInterface
	 * can replace the object built here.
	 */
	public static ChannelManager instance(Context mContext) {
		synchronized(SYNC_LOCK) {
			if (INSTANCE == null) {
				INSTANCE = new ChannelManager();
			}
			if (m_online == null) {
				String value = FileUtil.parseStringData(mContext, APP_COME_FROM);
				if (TextUtils.isEmpty(value)) {
					value = "DEF";
					FileUtil.saveStringData(mContext, APP_COME_FROM, "DEF");
				}
				m_online = new cxOnline(MyApplication.getAppInstance(), 17, value);
			}
			return INSTANCE;
		}
	}
	
	private ChannelManager() {
	}

	/**
	 * 查找该节目在哪个菜单组的什么位置。(不一定要找到，只是知道是那组哪个位置)
	 * @param ch :传入的要查找的频道的名字
	 * @param data :需要找到的是，在哪个组中，哪个位置
	 * @return 返回找见的Channel，找不到为空
	 */
	public Channel FindChannel(String ch, Channel.FindData data){
		 // Scans menus in HashMap order, not menuIds order. data.m_menu receives the menu id, not
		 // an index, and data.m_index the position of the first title match. When nothing matches,
		 // data is left with the last menu scanned and that menu's size; with an empty map data is
		 // untouched.
		 Iterator<Map.Entry<Integer, ArrayList<Channel>>> iter = manager.entrySet().iterator(); 
		 while (iter.hasNext()) { 
		     Map.Entry<Integer, ArrayList<Channel>> entry = iter.next(); 
		     data.m_menu = entry.getKey();
			ArrayList<Channel> chs = entry.getValue(); 
		     data.m_index = 0;
		     for (Channel _ch : chs) {
		    	 if (_ch.getTitle().equals(ch)) {	/// 找到了
		    		 return _ch;
		    	 }
		    	 data.m_index++;
		     }
		 }
		return null;
	}

	/**
	 * 当前分组是否是收藏分组
	 * @return ture: 是 ; false: 不是
	 */
	public boolean isFavoriteMenu(int menu){
		// menu is a position in menuIds, so an out-of-range value throws.
		return menuIds.get(menu) == ConstantUtil.FAVORITE_T_ID;
	}
	
	/**
	 * 删除空的菜单元素（当数据的节目数为0时）
	 */
	private void removeEmptyMenu() {
		// Walks backwards, so removals do not shift positions still to visit. The favourites,
		// custom and recommended menus stay even with no channels. Any other id with no list, or
		// with an empty list, is dropped from menuIds, menuMap, types and the map. Removal from
		// types works only if ChannelType equality compares ids.
		int size = menuIds.size();

		for(int x = size - 1; x >= 0; x--) {
			int id = menuIds.get(x);
			if(id != ConstantUtil.FAVORITE_T_ID && id != ConstantUtil.DIY_T_ID
					&& id != ConstantUtil.RECOM_T_ID) {
				if(!manager.containsKey(id)) {
					// Boxing selects remove(Object), so the id value is removed rather than the
					// element at position id.
					menuIds.remove(Integer.valueOf(id));
					menuMap.remove(Integer.valueOf(id));
					types.remove(new ChannelType(id));
				} else {
					ArrayList<Channel> temp = manager.get(id);
					if(temp == null || temp.size() == 0) {
						manager.remove(Integer.valueOf(id));
						menuIds.remove(Integer.valueOf(id));
						menuMap.remove(Integer.valueOf(id));
						types.remove(new ChannelType(id));
					}
				}
			}
		}
	}
	
	/**
	 * 将频道条目的信息匹配到对应的菜单组中。
	 * @param channelList:需要加载频道分类信息。（且被其它方法调用过）
	 */
	private void matchChannelToMenu(ArrayList<Channel> channelList) {
		// Favourite titles and saved best sources are read once up front, so each channel is
		// checked in memory instead of by one query per channel.
		ArrayList<String> favs = LiveDataHelper.instance().queryFavs();
		HashMap<String, String >playUrls = LiveDataHelper.instance().queryPlayUrls();
		
		for (Channel channel : channelList) {
			/** 由于频道可能被划分到多个分组，因此检测所在分组的类型，再添加到对应的分组下 */
			int size = channel.getTypes().length;

			for (int x=0; x<size; x++) {
				// 设置当前Channel对象的喜爱标识值（避免频繁的数据库操作）
				if (favs.contains(channel.getTitle())) {
					channel.setFav(true);
				}
				if (playUrls.containsKey(channel.getTitle())) {
					channel.setBestSource(playUrls.get(channel.getTitle()));
				}
				// Each type string must parse as an int. A non-numeric type throws
				// NumberFormatException, which initLiveData catches and reports as a failed load.
				int tvType = Integer.parseInt(channel.getTypes()[x]);
				if (manager.containsKey(tvType)) {
					manager.get(tvType).add(channel);
				} else {
					ArrayList<Channel> temp = new ArrayList<Channel>();
					temp.add(channel);
					manager.put(tvType, temp);
				}
				// 允许有多个Channel对象处于同一个分组中，他们的引用相同，偶尔改变其中一个的喜爱状态时，也会改变其他的
			}
			// Runs once per channel after all its menus are filled. isInit is true, so a
			// non-favourite channel never touches the favourites list here.
			checkFavorite(channel, true);
		}

		// The custom list is merged after the parsed channels, and only then are empty menus
		// pruned.
		addDiyListItem();
		removeEmptyMenu();
	}

	public static final boolean m_isOrangeP = true;
	
	
	// 网络直播接口，首次使用时创建
	private cxLive live = null;
	
	/**
	 * Shared by every caller. instance creates it only while it is null; initNetInterface and
	 * loadDataNet replace it.
	 */
	private static cxOnline m_online;
	public static cxOnline GetCxOnline()
	{
		return m_online;
	}
	
	
	
	
	
	/**
	 * 解析本地的xml文档（推荐APK节目列表）
	 * @param context
	 * @param path : 文件的路径，url地址
	 */
	public synchronized void refreshRecomAppItem(Context context, String path) {
		// A missing file leaves the current list untouched. Otherwise the list is cleared before
		// parsing, so an error partway leaves only the apps read so far.
		File file = new File(path);
		if (file.exists() == false) 
			return;
		RecomAppInfo info = null;
		if (mRecomAppsList != null && mRecomAppsList.size() > 0 ) {
			mRecomAppsList.clear();
		}
		try {
			//实例化一个xml解析对象
			XmlPullParser parser = Xml.newPullParser(); 
			//设置xml文件路径及编码格式
			InputStream is = new FileInputStream(path);
			parser.setInput(is, "UTF-8");
			//产生第一个事件
			int eventType = parser.getEventType();
			//判断事件类型
			while (eventType != XmlPullParser.END_DOCUMENT) {
				//获得当前节点的名称
				String nodeName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					
					break;
				// An app element starts a new RecomAppInfo, its appinfo child fills it, and the
				// app end tag adds it to the list.
				case XmlPullParser.START_TAG:
					if (nodeName.equals("app")) {   
						info = new RecomAppInfo();   
					} else if (nodeName.equals("appinfo")) {
						// Attributes are read by position, not by name: 0 id, 1 name, 2 version, 4
						// package name, 5 icon URL, with 3 skipped. A non-numeric id throws and
						// ends the whole parse in the catch below.
						info.setId(Integer.valueOf(parser.getAttributeValue(0)));						// id
						info.setAppName(parser.getAttributeValue(1));
						info.setVersion(parser.getAttributeValue(2));
					String packageName =	parser.getAttributeValue(4);									// packageName
						info.setPackageName(packageName);
					String picUrl =parser.getAttributeValue(5);											
						info.setPicUrl(picUrl);
						// Installed apps show their launcher icon. Others fall back to a bundled
						// drawable, or to null when the URL is not a known local name.
						Drawable icon = isAppInstalled(context,packageName);
						if (icon != null) {
							info.setInstalled(true);
							info.setIcon(icon);
						} else {
							info.setInstalled(false);
							info.setIcon(getLocalIcon(context, picUrl));
						}
					}                                     
					else if(nodeName.equals("Down_URL")) {
						// The download link is the first attribute of Down_URL.
						info.setAppUrl(parser.getAttributeValue(0));
					}
					break;
				case XmlPullParser.END_TAG:
					if(nodeName.equals("app") && info != null) {  
						mRecomAppsList.add(info);  
					}
					break;
				}
				//进入下一个元素
				eventType = parser.next();
			}
			if (is != null)
				is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得本地图标（xml中的路径是local开始）
	 * @param mContext
	 */
	private Drawable getLocalIcon(Context mContext, String url) {
		// Only URLs that start with "local" and exactly equal an entry resolve. For example,
		// "local_juhe_movie" is entry 1 and yields the second drawable.
		if (url.startsWith("local")) {
			for (int i=0; i<LOCAL_ICON_NAME.length; i++) {
				if (LOCAL_ICON_NAME[i].equals(url)) {
					return mContext.getResources().getDrawable(LOCAL_ICON_LINK[i]);
				}
			}
		} 
		return null;
	}
	
	/**
	 * 查找对应用程序是否已经安装
	 * @param mContext
	 * @param packageName :应用程序的包名字
	 */
	private Drawable isAppInstalled(Context mContext, String packageName) {
		// Returns the icon instead of a boolean, and null means not found. Only apps with a
		// MAIN/LAUNCHER activity are visible, and the full launcher list is queried on every call.
		if (TextUtils.isEmpty(packageName) == false) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager manager = mContext.getPackageManager();
			List<ResolveInfo> ResolveInfos = manager.queryIntentActivities(mainIntent, 0);
			if (ResolveInfos != null) {
				for (ResolveInfo app : ResolveInfos) {
					if (packageName.equals(app.activityInfo.applicationInfo.packageName)) {
						return app.loadIcon(manager);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 添加自定义列表
	 */
	private boolean addDiyListItem() {
		// Gives custom channels the numbers D-1, D-2, … in list order. For the first channel the
		// custom list is created and num goes from 1 to 2; each later channel that is not already
		// in the list, by Channel equality, is appended and advances num. Three distinct channels
		// thus become D-1, D-2 and D-3. Returns false when TvListParser.readDiyList gives null.
		int diy_id = ConstantUtil.DIY_T_ID;
		ArrayList<Channel> diyChannelList = TvListParser.readDiyList();
		if (diyChannelList == null) {
			return false;
		} else {
			int num = 1;
			LogUtils.specialLog(" length = " + diyChannelList.size());
			for (Channel c : diyChannelList) {
				c.setNum("D-"+num);
				if (manager.containsKey(diy_id)) {
						ArrayList<Channel> diyList = manager.get(diy_id);
						if (diyList.contains(c) == false) {
							diyList.add(c);
							num++;
						}
				}
				else {
					// addDiyList has already appended the custom id during initLiveData, so this
					// check keeps it from appearing twice.
					if (!menuIds.contains(diy_id))
						menuIds.add(diy_id);
					menuMap.put(diy_id, MyApplication.getAppInstance().getString((R.string.diy_list_type_name)));
					
					ArrayList<Channel> temp = new ArrayList<Channel>();
					temp.add(c);
					manager.put(diy_id, temp);
					if(num == 1) {
						num++;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * 加载本地的数据源中的xml文件数据
	 * @param context
	 * @return 
	 */
	@SuppressLint("SdCardPath")
	public boolean loadDataLocal(Context context) {
		// Reads tvlist.so from the app's private data directory, the same file loadDataNet writes
		// after a successful parse. Fails when the file yields no TvList or no menu map.
		TvList tvList = TvListParser.getLocalData("/data/data/" + context.getPackageName(), "tvlist.so");
		if(tvList == null || tvList.getMenu() == null) {
			return false;
		} else {
			return initLiveData(context, tvList);
		}
	}
	
	/**
	 * Builds the stream-URL helper once. The first call also replaces the shared cxOnline with one
	 * created with an empty origin value; later calls return the cached helper.
	 */
	public cxLive initNetInterface() {
		if (live == null) {
			m_online = new cxOnline(MyApplication.getAppInstance(), 17, "");
			JTSysExInterface js = m_online.getInterface();

			live = new cxLive(js);
		}
		return live;
	}
	/**
	 * 加载网络接口获得的数据源中的xml文件数据
	 * @param context
	 * @return 
	 */
	@SuppressLint("SdCardPath")
	public boolean loadDataNet(Context context) {
		String path = "/data/data/" + context.getPackageName();
		m_online = new cxOnline(context, 17, "def");
		LogUtils.specialLog("download path : " + path);
		String channelXML = TvListParser.getJsonFromNet("http://live.streamhost.example:10086/live/Interface.php?livetype=xml");
		LogUtils.specialLog("loadDataNet channelXML.length" + channelXML.length());
		TvList tvList = TvListParser.parserXml(channelXML);
		
		// The downloaded XML is written to tvlist.so only after it parses, so a bad download does
		// not overwrite the last cached copy.
		if(tvList == null) {
			return false;
		} else {
			TvListParser.writeFile(context, path, "tvlist.so", channelXML);
			return initLiveData(context, tvList);
		}
	}
	
	/**
	 * Turns a channel's stored source at index into a playable URL according to its form. URLs of
	 * any other form are returned unchanged.
	 */
	public String getSource(Context mContext, Channel channel,int index) {
		String url = channel.getSource(index);

		if (url.startsWith("wasu_p2p://")) {
			// The id is everything after the 11-character scheme prefix. The request is signed
			// with the MD5 of "tm=<seconds>id=<id>", so time 1000 and id 42 hash "tm=1000id=42".
			// The same time and id travel in the query next to the key.
			String id = url.substring(11);
			long time = System.currentTimeMillis()/1000;
			String key = MD5Util.getMD5String("tm="+time+"id="+id);
			
			url = tv_server + "live/taobao.php?tm="+time+"&id="+id+"&key="+key;
		} 
		//加密
		else if (url.indexOf("live.streamhost.example") > 0) {
			try {
				String live = "live.streamhost.example";
				String ch = url.substring(url.indexOf(live) + live.length()+1);
				url = initNetInterface().LoadLive64maTn(tv_server, ch, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		//私有加密
		else if (url.indexOf("streamhost.example") > 0) {
			url = initNetInterface().LoadLivePriv(tv_server, url);
		}
		
		return url;
	}

	/**
	 * Maps entries of the live_tv_order_entries resource to menu ids. Taken from the TvList and
	 * used by chooseChannelByFlag.
	 */
	private HashMap<String, Integer> order_value;
	/**
	 * Synchronized, so two loads cannot interleave their resets. The menu order becomes
	 * favourites, the parsed menus, custom, then recommended, before removeEmptyMenu drops parsed
	 * menus without channels. Any exception ends the load with false.
	 */
	private synchronized boolean initLiveData(Context context, TvList tvList) {
		try {
			manager.clear();
			tv_server = tvList.getServer();
			menuIds = tvList.getIds();
			menuMap = tvList.getMenu();
			order_value = tvList.getOrder_value();
			
			menuIds.add(0, ConstantUtil.FAVORITE_T_ID);//收藏夹因为没法与菜单一样直接读取，所以稍后手动添加到第一个
			menuMap.put(ConstantUtil.FAVORITE_T_ID, context.getString(R.string.favorite_type_name));
			types = new ArrayList<ChannelType>();
			for (Integer id : menuIds) {
				ChannelType type = new ChannelType();
				type.id = id;
				type.title = menuMap.get(id);
				types.add(type);
			}
			addDiyList(context);
			addRecomList(context);
			
			ArrayList<Channel> channelList = tvList.getChannels();
			matchChannelToMenu(channelList);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * 添加自定义列表
	 * @param context
	 */
	private void addDiyList(Context context) {
		
		// Appends the custom menu after the parsed menus; addDiyListItem fills its channel list
		// later.
		menuIds.add(ConstantUtil.DIY_T_ID);
		menuMap.put(ConstantUtil.DIY_T_ID, context.getString(R.string.diy_list_type_name));
		
		ChannelType type = new ChannelType();
		type.id = ConstantUtil.DIY_T_ID;
		type.title = context.getString(R.string.diy_list_type_name);
		types.add(type);
	}
	
	/**
	 * 加载推荐APP列表
	 * @param context
	 */
	private void addRecomList(Context context) {
		
		// Appended after the custom menu, so it is last in menuIds; removeEmptyMenu keeps it even
		// without channels.
		menuIds.add(ConstantUtil.RECOM_T_ID);
		menuMap.put(ConstantUtil.RECOM_T_ID, context.getString(R.string.recom_list_type_name));
		
		ChannelType type = new ChannelType();
		type.id = ConstantUtil.RECOM_T_ID;
		type.title = context.getString(R.string.recom_list_type_name);
		types.add(type);
	}



	/**
	 * 返回菜单分类列表
	 * @return
	 */
	public ArrayList<ChannelType> getTypes() {
		return types;
	}
	
	/**
	 * 加载数据，但是这种操作耗时（放在异步处理）。
	 * @param isLocal （是否加载本地数据源）
	 * @param context
	 * @return 是否加载成功
	 */
	public final boolean loadData(Context context, boolean isLocal) {
		return !isLocal ? loadDataNet(context) : loadDataLocal(context);
	}

	public static String nowPlayTitle;
	public static String nextPlayTitle;
	public static String noDataShow;
	
	/**
	 * 获得压缩后的号码高位（第12位以上）的值
	 * @param compressData :被压缩的值
	 * @return 压缩的参数值
	 */	
	public int decodeMenuIndex(int compressData) {
		// Example: compress(3, 5) = 3*4096 + 5 = 12293, and 12293 >>> 12 gives 3.
		return compressData >>> 12;
	}

	/**
	 * 获得压缩后的号码低12位的值
	 * @param compressData :被压缩的值
	 * @return 压缩的参数值
	 */
	public int decodeChannelIndex(int compressData) {
		// Example: 12293 & 0xfff gives 5.
		return compressData & 0xfff;
	}
	
	/**
	 * 将两个值压缩到一个压缩数据中。（两个值都应该大于等于0）
	 * @param menuIndex :列表的索引
	 * @param channelIndex :列表指定元素的索引
	 * @return :压缩后的数据
	 */
	public int compress(int menuIndex, int channelIndex) {
		// channelIndex must be below 4096 and both values non-negative, or the two parts overlap.
		// The -1 returned elsewhere as "not found" decodes to menu 1048575 and channel 4095.
		return (menuIndex<<12) | channelIndex;
	}
	

	/**
	 * 获得服务器地址链接
	 * @return :服务器地址
	 */
	public String getServer() {
		return tv_server;
	}
	
	/**
	 * 根据直播列表中的菜单分组索引值得到相应的菜单Title
	 * @param menuIndex（索引的位置从0开始）
	 * @return 相应的分组的Title字符串
	 */
	public String getMenuTitle(int menuIndex) {
		int menuId = menuIds.get(menuIndex);
		return menuMap.get(menuId);
	}
	
	/**
	 * 根据分组索引得到相应分组下有哪些节目列表
	 * @param menuIndex（索引的位置从0开始）
	 * @return 返回频道分组的列表
	 */
	public ArrayList<Channel> getListByIndex(int menuIndex) {
		// An index at or past the end of menuIds is used directly as a menu id. With menuIds null,
		// id 0 is looked up. Returns null when the map has no list for the id.
		int menuId = 0;
		if (menuIds != null) {
			if(menuIndex >= menuIds.size()) {
				menuId = menuIndex;
			} else {
				menuId = menuIds.get(menuIndex);
			}
		}
		
		return manager.get(menuId);
	}
	public ArrayList<RecomAppInfo> getRecomList() {
		return mRecomAppsList == null ? new ArrayList<RecomAppInfo>() : mRecomAppsList;
	}
	
	public ArrayList<Channel> getListByMenuID(int menuId) {
		return manager.get(menuId);
	}
	
	/**
	 * 根据菜单分组的ID值得到分组在列表中的索引值（列表的升序索引）
	 * @param menuId
	 * @return 索引值（列表的升序）
	 */
	public int getMenuIndex(int menuId) {
		// -1 when the id is not in menuIds.
		return menuIds.indexOf(menuId);
	}
	
	/**
	 * 根据当前压缩的索引的菜单索引值和频道索引值得到相应的频道
	 * @param compressData
	 * @return 当前居对象
	 */
	public Channel getChannel(int compressData){
		int menuIndex = decodeMenuIndex(compressData);
		int channelIndex = decodeChannelIndex(compressData);
		
		return getChannel(menuIndex, channelIndex);
	}
	
	/**
	 * 根据当前的菜单分组索引以及在该分组中的位置，确定是哪个频道对象
	 */
	public Channel getChannel(int menuIndex, int channelIndex) {
		// Returns null for a missing menu or an out-of-range position.
		ArrayList<Channel> chs = getListByIndex(menuIndex);
		if(chs != null && chs.size() > channelIndex && channelIndex >= 0) {
			return chs.get(channelIndex);
		}
		return null;
	}
	
	/**
	 * 可以通过传递整型变量改变具体的列表索引值
	 * @param index :需要确定的列表索引值
	 * @param size :列表的大小
	 * @return :没有超出索引范围的值
	 */
	private static int loopIndex(int index, int size) {
		// Wraps by clamping only: any index at or past size becomes 0 and any negative index
		// becomes size-1. With size 5 this maps 5 to 0, 9 to 0 and -1 to 4; with size 0 a negative
		// index gives -1.
		if (index >= size) {
			index = 0;
		} else if (index < 0) {
			index = size - 1;
		}
		return index;
	}

	/**
	 * 根据频道的号码索引得到相应频道 
	 * @param num :频道号码
	 * @return 该频道位于列表中的两个索引（压缩值）
	 */
	public int chooseChannelByNum(int num) {
		// Searches menus in display order and returns the first channel whose number parses to
		// num, so a channel that is also a favourite is found at index 0 first. Numbers that are
		// not plain integers, such as custom D-1, throw and are skipped. With no match the result
		// points at menu 1, position 0.
		int menuSize = menuIds.size();
		for(int x=0; x<menuSize; x++) {
			// 获取所有的分类类型
			ArrayList<Channel> channels = getListByIndex(x);
			if(channels != null) {
				int channelsSize = channels.size();
				for(int y=0; y<channelsSize; y++) {
					try {
						int channelNum = Integer.valueOf(channels.get(y).getNum());
						if(channelNum == num) {
							return compress(x, y);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return compress(1, 0);
	}

	/**
	 * 通过信道的类型确定返回通道的对应列表索引
	 * @param channel
	 * @return 信道的列表索引
	 */
	public int chooseChannel(Channel channel){
		// Tries the menus named by the channel's own types, in the order listed on the channel,
		// and Channel.equals decides the match. Not found gives compress(0, 0) = 0; a null channel
		// gives -1.
		if (channel != null) {
			for (String type : channel.getTypes()) {
				// 获取当前分组列表的类型
				int typeInt = Integer.valueOf(type);
				if (menuIds.contains(typeInt)) {
					ArrayList<Channel> list = manager.get(typeInt);
					int size = list.size();
					for (int x=0; x<size; x++) {
						Channel temp = list.get(x);
						if (channel.equals(temp)) {
							return compress(menuIds.indexOf(typeInt), x);
						}
					}
				}
			}

			// 没有找到指定的频道，返回第一个分组的第一个位置
			return compress(0, 0);
		} else {
			return -1;
		}
	}
	
	/**
	 * 独立于全部列表获取指定的频道位置信息
	 * @param channel
	 * @return
	 */
	public int chooseChannelIgnoreType(Channel channel){
		// Searches every list, favourites and custom included, in HashMap order, so for a channel
		// in several lists the menu found does not follow display order. Returns -1 when the
		// channel is null or not found.
		int result = -1;
		if (channel != null) {
			for (Integer key :manager.keySet()) {
				ArrayList<Channel> list = manager.get(key);
				int size = list.size();
				for (int x=0; x<size; x++) {
					Channel temp = list.get(x);
					if (channel.equals(temp)) {
						return compress(menuIds.indexOf(key), x);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * 根据当前的菜单分组以及在该分组中的位置的默认索引值（都从0开始计数）确定相应的频道压缩数据。
	 * （此方法支持索引值前后循环，也可以根据分组的跳转，计算出对应分组中的频道位置值【如按0，再到2时】）
	 * @param menuIndex
	 * @param channelIndex
	 * @return 位于channelList的两个索引（压缩值）
	 */
	public int chooseChannel(int menuIndex, int channelIndex){
		// When the menu index wraps, the channel index resets to 0 instead of wrapping. With 6
		// menus, (6, 3) gives menu 0 position 0, while (2, -1) on a 10-channel menu gives menu 2
		// position 9.
		int tempMenuIndex = loopIndex(menuIndex, menuIds.size());
		ArrayList<Channel> list = getListByIndex(tempMenuIndex);
		int size = list == null ? 0 : list.size();

		return compress(tempMenuIndex, tempMenuIndex != menuIndex ? 0 : loopIndex(channelIndex, size));
	}
	
	/**
	 * 根据菜单的flags（在定制的列表中已定义）返回对应的压缩频道索引
	 * @param menuFlag 频道列表的菜单的flags类型值
	 * @param channelIndex 频道的位置（在已经得到的菜单的flags值的列表中的位置）
	 * @return 相应菜单和频道的压缩数字
	 */
	public int chooseChannelByFlag(int menuFlag, int channelIndex) {
	    // Wraps the flag into the resource array and looks up that entry in order_value to get a
	    // menu id, then turns the id into a display index. An unknown entry falls back to menu 0.
	    // An id absent from menuIds gives -1, which chooseChannel wraps to the last menu.
	    // order_value must have been set by a load first.
	    String[] flags = MyApplication.getAppInstance().getResources().getStringArray(R.array.live_tv_order_entries);
	    int flagsLength = flags.length;
		int flagIndex = loopIndex(menuFlag, flagsLength);
		int menuIndex = 0;
		if (order_value.containsKey(flags[flagIndex])) {
			int menuId = order_value.get(flags[flagIndex]);
			menuIndex = menuIds.indexOf(menuId);
		}
		return chooseChannel(menuIndex, channelIndex);
	}
	
	/**
	 * 根据两个被压缩的数据的索引值进行增减
	 * @param compressData :被压缩的数据
	 * @param step :增减的具体值
	 * @return 压缩itemList的索引值（根据step增减后的值）
	 */
	public int stepChannel(int compressData, int step) {
		int menuIndex = decodeMenuIndex(compressData);
		int channelIndex = decodeChannelIndex(compressData);
		return stepChannel(menuIndex, channelIndex, step);
	}
	
	/**
	 * 根据具体的增减值改变列表中的下一个频道的索引值
	 * @param menuIndex
	 * @param channelIndex
	 * @param step(STEP_LESSEN、STEP_ADD ： 只表示增减1的步长)
	 * @return 压缩后的index值
	 */
	public int stepChannel(int menuIndex, int channelIndex, int step) {
		// Moving past either end of a menu continues into the neighbouring menu. Past the end goes
		// to position 0 of the next menu, and before the start goes to the last position of the
		// previous one. Only a step of exactly STEP_ADD or STEP_LESSEN is caught by these equality
		// tests. Example: with 5 map entries including favourites, stepping forward from the last
		// channel of menu 4 gives menu loopIndex(5, 5) = 0. The result is 0 when the current or
		// previous list is missing.
		int result = 0;
		int nextChannelIndex = channelIndex + step;
		// without favourites the menus run from 1 to manager.size()
		int menus = manager.containsKey(ConstantUtil.FAVORITE_T_ID) ? manager.size() : manager.size() + 1;
		ArrayList<Channel> lists = getListByIndex(menuIndex);
		if(lists != null) {
		if (nextChannelIndex == lists.size()) {
			menuIndex = loopIndex(menuIndex + STEP_ADD, menus);
			nextChannelIndex = 0;
		} 
		if (nextChannelIndex == -1) {
			menuIndex = loopIndex(menuIndex + STEP_LESSEN, menus);
			ArrayList<Channel> channels = getListByIndex(menuIndex);
			if(channels == null) {
				return result;
			}
			nextChannelIndex = channels.size() - 1;
		}
		result = compress(menuIndex, nextChannelIndex);
		}
		
		return result;
	}
	
	public Channel nextChannel(int menuIndex, int channelIndex) {
		int compressData = stepChannel(menuIndex, channelIndex,
				STEP_ADD);
		return getChannel(compressData);
	}

	public Channel prevChannel(int menuIndex, int channelIndex) {
		int compressData = stepChannel(menuIndex, channelIndex,
				STEP_LESSEN);
		return getChannel(compressData);
	}
	
	/**
	 * 分组列表根据步长变化在循环边界内得到新的位置值（上下切换频道分组）
	 * @param oldIndex
	 * @param step(STEP_LESSEN、STEP_ADD ： 只表示增减1的步长)
	 * @return
	 */
	public int stepChannelList(int oldIndex, int step) {
		return loopIndex(oldIndex + step, menuIds.size());
	}
	
	/**
	 * 释放直播里的频道管理对象
	 */
	public void release() {
		// Clears only the channel lists; menuIds, menuMap and types keep their contents until the
		// next load.
		manager.clear();
	}
	
	/**
	 * 检测收藏信息的改变。
	 * @param channel:需要更改的频道对象
	 * @param isInit:是否是为了初始化检测
	 */
	private void checkFavorite(Channel channel, boolean isInit) {
		// Adds a favourite to the favourites list, creating the list and its title when needed. If
		// the favourites id is missing from menuIds it is appended at the end rather than put back
		// at 0.
		if (channel.isFav()) {
			int fav_id = ConstantUtil.FAVORITE_T_ID;

			if (manager.containsKey(fav_id)) {
				ArrayList<Channel> favList = manager.get(fav_id);
				if (favList.contains(channel) == false) {
					favList.add(channel);
				}
			} else {
				if (!menuIds.contains(fav_id))
					menuIds.add(fav_id);
				menuMap.put(fav_id, MyApplication.getAppInstance().getString(R.string.favorite_type_name));

				ArrayList<Channel> temp = new ArrayList<Channel>();
				temp.add(channel);
				manager.put(fav_id, temp);
			}
		} else {
			// The favourites list must exist here, which holds when the channel was a favourite
			// before the flip. The list is dropped once it empties, and other empty menus are
			// pruned too.
			if (!isInit) {
				manager.get(ConstantUtil.FAVORITE_T_ID).remove(channel);
				if (manager.get(ConstantUtil.FAVORITE_T_ID).isEmpty()) {
					manager.remove(ConstantUtil.FAVORITE_T_ID);
				}
				removeEmptyMenu();
			}
		}
	}
	/**
	 * 收藏或取消收藏频道
	 * @param context
	 * @param channel:需要更改的频道对象
	 */
	public int changeFavorite(final Context context, final Channel channel) {
		// The flag flip and the in-memory lists change on the caller's thread. The database write
		// runs on a new thread and may finish after this returns. When favourites no longer
		// appears in menuIds, the channel's new packed position is returned; otherwise the result
		// is -1.
		channel.changeFav();
		checkFavorite(channel, false);
		new Thread(){
			public void run() {
				LiveDataHelper.instance().updateFav(channel);
			}
		}.start();
		if(!menuIds.contains(ConstantUtil.FAVORITE_T_ID)) {
			return chooseChannel(channel);
			
		}
		return -1;
	}

	/**
	 * 记录上一个播放信息，比如频道的类型、频道的名字、播放的链接【该更改本类中保存的本地变量，同时更改数据库中频道的播放链接属性】
	 * @param menuIndex :频道的类型信息索引
	 * @param channelIndex :频道在列表中的索引值
	 * @param url :更改的频道的播放链接
	 */
	public void changeLastChannel(int menuIndex, int channelIndex, final String url) {
		// The in-memory best source changes at once. The database record, which stores the menu id
		// rather than the index, and the sticky broadcast with the URL are done on a background
		// thread. menuIndex and channelIndex must name an existing channel.
		final Channel channel = getChannel(menuIndex, channelIndex);
		final Integer type = menuIds.get(menuIndex);
		channel.setBestSource(url);
		new Thread(){

			@Override
			public void  run() {
				
				LiveDataHelper.instance().updateLastPlay(channel, type, channelIndex, url);
				Intent intent = new Intent(LAST_LIVE_TV_ACTION);
				intent.putExtra("LastUrl", url);
				MyApplication.getAppInstance().sendStickyBroadcast(intent);
			}
		}.start();

	}
	/**
	 * 加载当前的最后频道（因此，一定要在改变某一频道的链接时，一定也能同时控制数据库保存相关的信息）
	 * @param context :上下文
	 * @return 保存有最后频道信息的对象
	 */
	public LastChannel loadLastChannel(Context context) {
		return LiveDataHelper.instance().queryLastChannel();
		
	}
	
	public boolean isFavEmpty() {
		
		// Relies on favourites being at index 0. Once its list is removed, getListByIndex(0) looks
		// up menuIds[0] and gets null.
		return getListByIndex(FAV_MENU_INDEX) == null || getListByIndex(FAV_MENU_INDEX).size() <= 0;
	}
	
	/**
	 * 得到当前所以播放列表的直播列表数
	 * @return
	 */
	public int getAllTypeSize() {
		
		// Counts only menus with a list in the map, which can be fewer than menuIds.size(), for
		// example while favourites is empty.
		return manager.size();
	}
	
	/**
	 * 获得当前播放列表中的最后一个频道列表的位置
	 * @return 获得最后一个分组的直播列表位置
	 */
	public int getLastMenuListSize() {
		// Uses the map size as a menuIds position and returns that menu's last valid channel
		// position, its size minus 1.
		int menuId = menuIds.get(getAllTypeSize());
		return manager.get(menuId).size() - 1;
	}

	/**
	 * 根据当前的分组位置和在该分组中的具体位置，得到新的位置上下切换，进而改变频道的信息（内部会变化自主识别最后和第一个频道）
	 * @param menuIndex
	 * @param channelIndex
	 * @param next:true：下一个频道，false:上一个频道
	 * @return
	 */
	public Channel getChannel(int menuIndex, int channelIndex, boolean next) {
		// After stepping, an empty favourites menu is skipped. Going forward lands on menu 1
		// position 0; going back lands on the menu at getAllTypeSize() and its last position.
		int compressData = stepChannel(menuIndex, channelIndex,
				next ? STEP_ADD : STEP_LESSEN);
		int mMenuIndex = decodeMenuIndex(compressData);
		int mChannelIndex = decodeChannelIndex(compressData);
		if(mMenuIndex == FAV_MENU_INDEX && isFavEmpty()) {
			if(!next) {
				mMenuIndex = getAllTypeSize();
				mChannelIndex = getLastMenuListSize();
			} else {
				mMenuIndex = 1;
				mChannelIndex = 0;
			}
		}
		LogUtils.specialLog("getChannel menuIndex = " + mMenuIndex
				+ "  || channelIndex = " + mChannelIndex);
		return getChannel(mMenuIndex, mChannelIndex);
	}
	
}
