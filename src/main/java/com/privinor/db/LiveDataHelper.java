/*
 * Reads and writes the live-TV tables defined in LiveDBHelper through one shared helper reached
 * via instance(). initDB replaces the channel catalogue from a TvList in a single transaction.
 * queryChannels rebuilds Channel objects from that catalogue, running extra queries for each
 * channel's favourite flag, ordered sources and type ids. updateLastPlay and queryLastChannel
 * store and read back playback history, and updateFav and queryFavs manage favourites. The private
 * query helpers borrow the caller's open database instead of opening their own.
 */
package com.privinor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privinor.application.MyApplication;
import com.privinor.bean.Channel;
import com.privinor.bean.LastChannel;
import com.privinor.bean.Source;
import com.privinor.bean.TvList;
import com.privinor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**************************************************************************
 * 电视直播的数据操作类 数据库使用规范：打开数据库后，尽快关闭。
 **************************************************************************/
public class LiveDataHelper {
  private static final String TAG = "LiveDataHelper";
  private LiveDBHelper dbHelper = null;
  private static LiveDataHelper instance = null;

  private LiveDataHelper() {
    dbHelper = new LiveDBHelper(MyApplication.getAppInstance());
  }

  /**
   * Creates the helper on the first call and returns that same object afterwards, so all callers
   * share one LiveDBHelper.
   */
  public static LiveDataHelper instance() {
    if (instance == null) {
      instance = new LiveDataHelper();
    }
    return instance;
  }

  /**
   * query all the type of channel,include type_id and type_name
   * 
   * @param ids 查询到的type_id, 以ArrayList返回
   * @param idMap 查询到的type_id,type_name，以map返回
   * @param order_value type_name and type_id map,可以根据type_name快速找到type_id
   */
  public void queryTypes(ArrayList<Integer> ids, HashMap<Integer, String> idMap,
      HashMap<String, Integer> order_value) {
    // Fills the three caller-supplied collections in one pass, in the order initDB inserted the
    // types (ascending autoincrement id). Nothing is cleared first, so non-empty collections are
    // appended to. If two ids share a type name, order_value keeps the later id.
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    Cursor cursor =
        db.query(LiveDBHelper.TYPE_DB, null, null, null, null, null, "id asc");

    while (cursor.moveToNext()) {
      int id = cursor.getInt(cursor.getColumnIndex(LiveDBHelper.TYPE_ID));
      String id_name = cursor.getString(cursor.getColumnIndex(LiveDBHelper.TYPE_NAME));

      ids.add(id);
      idMap.put(id, id_name);
      order_value.put(id_name, id);

    }

    cursor.close();
    db.close();
  }

  /**
   * 获取上一次的播放节目,如果没有 返回null
   * 
   * @return
   */
  public LastChannel queryLastChannel() {
    // Only the first row is read, because SELECT_PLAY_LAST sorts by last_time descending.
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = null;

    try {
      cursor = db.rawQuery(LiveDBHelper.SELECT_PLAY_LAST, null);
      int num = cursor.getCount();
      if (num > 0) {
        cursor.moveToFirst();
        LastChannel channel = new LastChannel();
        channel.setId(cursor.getString(cursor.getColumnIndex(LiveDBHelper.CHANNEL_ID)));
        channel.setNum(cursor.getString(cursor.getColumnIndex(LiveDBHelper.NUM)));
        channel.setUrl(cursor.getString(cursor.getColumnIndex(LiveDBHelper.URL)));
        channel.setEpg(cursor.getString(cursor.getColumnIndex(LiveDBHelper.EPG)));
        channel.setIcon(cursor.getString(cursor.getColumnIndex(LiveDBHelper.ICON)));
        channel.setTitle(cursor.getString(cursor.getColumnIndex(LiveDBHelper.TITLE)));
        channel.setTn(cursor.getInt(cursor.getColumnIndex(LiveDBHelper.TN)));

        // Type and index come from the play_info side of the join; the other fields come from the
        // joined channel_info row.
        channel.setType(cursor.getInt(cursor.getColumnIndex(LiveDBHelper.T_ID)));
        channel.setIndex(cursor.getInt(cursor.getColumnIndex(LiveDBHelper.T_INDEX)));
        return channel;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      db.close();
    }
    // Reached when there is no play history or the query threw; the exception is only printed.
    return null;

  }

  /**
   * Collects every rel_tid row for the channel, matched on both title and number, in insertion
   * order. When no row matches, setTypes is not called and the channel keeps whatever types it
   * already had.
   */
  private void queryType(SQLiteDatabase db, Channel channel) {
    String[] args = new String[2];
    args[0] = channel.getTitle();
    args[1] = channel.getNum();

    Cursor cursor =
        db.query(LiveDBHelper.CHAN_REL_TYPE, null, LiveDBHelper.REL_C_NAME + " =? AND "
            + LiveDBHelper.REL_C_NUM + " = ?", args, null, null, "id " + " asc");

    ArrayList<String> typeBuff = new ArrayList<String>();
    while (cursor.moveToNext()) {
      String s = cursor.getString(cursor.getColumnIndex(LiveDBHelper.REL_T_ID));
      typeBuff.add(s);
    }

    if (typeBuff.size() > 0) {
      String[] types = new String[typeBuff.size()];
      typeBuff.toArray(types);
      channel.setTypes(types);
    }
    cursor.close();
  }

  /**
   * Sources come back sorted by source_order, which init_source_data sets to each source's list
   * position. Only the url is filled in. A channel with no sources gets an empty list rather than
   * null.
   */
  private void querySources(SQLiteDatabase db, Channel channel) {
    Cursor cursorSource;
    String[] args = new String[1];
    args[0] = channel.getTitle();

    cursorSource =
        db.query(LiveDBHelper.SOURCE_DB, null, LiveDBHelper.SOURCE_C_NAME + " =?", args, null, null,
            LiveDBHelper.SOURCE_ORDER + " asc");

    if (cursorSource != null) {
      ArrayList<Source> sources = new ArrayList<Source>();
      while (cursorSource.moveToNext()) {
        Source source = new Source();
        source.url = cursorSource.getString(cursorSource.getColumnIndex(LiveDBHelper.SOURCE_URL));

        sources.add(source);

      }
      channel.setSources(sources);

      cursorSource.close();
    }
  }

  /**
   * Any row with the channel's title marks it as favourite, whatever its favorite column holds.
   */
  private boolean queryFav(SQLiteDatabase db, Channel channel) {
    boolean fav = false;
    String[] args = new String[1];
    args[0] = channel.getTitle();

    Cursor cursor =
        db.query(LiveDBHelper.FAV_DB, null, LiveDBHelper.C_FAV_NAME + " = ?", args, null, null,
            null);

    if (cursor.moveToNext()) {
      fav = true;
      Log.e(TAG, args[0] + " is favorite");
    }
    cursor.close();
    return fav;
  }

  /**
   * 查询所有的收藏项目
   * 
   * @return ArrayList<String>
   */
  public ArrayList<String> queryFavs() {
    // Returns the title of every favourite row. If reading throws, the error is printed and the
    // titles read so far are returned.
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    Cursor cursor = db.query(LiveDBHelper.FAV_DB, null, null, null, null, null, null);

    ArrayList<String> favs = new ArrayList<String>();
    try {
      while (cursor.moveToNext()) {
        String value = cursor.getString(cursor.getColumnIndex(LiveDBHelper.C_FAV_NAME));
        favs.add(value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      cursor.close();
      db.close();
    }
    return favs;
  }

  /**
   * query all the channel information
   * 
   * @return ArrayList<Channel>
   */
  public ArrayList<Channel> queryChannels() {
    // For each channel row it runs three more queries on the same open database, so db must stay
    // open until the loop ends. With N channels that is 3N+1 queries. Column indexes are looked up
    // once, before the loop.
    System.out.println(StringUtil.dateString() + "query channels start");
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    Cursor cursor = db.query(LiveDBHelper.CHANNEL_INFO_DB, null, null, null, null, null, null);

    System.out.println(StringUtil.dateString() + "query channels end");

    int channelIdPos = cursor.getColumnIndex(LiveDBHelper.CHANNEL_ID);
    int titlePos = cursor.getColumnIndex(LiveDBHelper.TITLE);
    int numPos = cursor.getColumnIndex(LiveDBHelper.NUM);
    int iconPos = cursor.getColumnIndex(LiveDBHelper.ICON);
    int epgPos = cursor.getColumnIndex(LiveDBHelper.EPG);
    int tnPos = cursor.getColumnIndex(LiveDBHelper.TN);
    ArrayList<Channel> channels = new ArrayList<Channel>();

    while (cursor.moveToNext()) {
      Channel channel = new Channel();
      // query channel baseinfo
      channel.setId(cursor.getString(channelIdPos));
      channel.setTitle(cursor.getString(titlePos));
      channel.setNum(cursor.getInt(numPos));
      channel.setIcon(cursor.getString(iconPos));
      channel.setEpg(cursor.getString(epgPos));
      channel.setTn(cursor.getInt(tnPos));

      channel.setFav(queryFav(db, channel));

      querySources(db, channel);

      // query channel's types
      queryType(db, channel);
      channels.add(channel);
    }
    cursor.close();
    db.close();
    return channels;
  }

  /**
   * Update last info for the play,
   * 
   * @param channel
   * @param type
   * @param index
   * @param url
   */
  public void updateLastPlay(Channel channel, int type, int index, String url) {
    // Keeps one play_info row per channel title. It updates the existing row first and inserts
    // only when no row matched, so replaying a channel refreshes its time, type, index and url
    // instead of adding a row. last_time is the current time, so SELECT_PLAY_LAST returns this
    // channel first.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    String channel_name = channel.getTitle();

    contentValues.put(LiveDBHelper.P_C_NAME, channel_name);
    contentValues.put(LiveDBHelper.T_ID, type);
    contentValues.put(LiveDBHelper.T_INDEX, index);
    contentValues.put(LiveDBHelper.LAST_TIME, System.currentTimeMillis());
    contentValues.put(LiveDBHelper.LAST_URL, url);

    try {
      int affectRows =
          db.update(LiveDBHelper.PLAY_INFO_DB, contentValues, LiveDBHelper.P_C_NAME + " =?",
              new String[] {channel_name});
      if (affectRows == 0) {

        try {
          db.insert(LiveDBHelper.PLAY_INFO_DB, null, contentValues);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
      contentValues.clear();
      db.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * query all the channel play url
   * 
   * @return HashMap<String, String>
   */
  public HashMap<String, String> queryPlayUrls() {
    // Maps each played channel title to the url it last played. updateLastPlay keeps one row per
    // title, so each key appears once.
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    Cursor cursor = db.query(LiveDBHelper.PLAY_INFO_DB, null, null, null, null, null, null);

    HashMap<String, String> playUrls = new HashMap<String, String>();
    try {
      while (cursor.moveToNext()) {
        String key = cursor.getString(cursor.getColumnIndex(LiveDBHelper.P_C_NAME));
        String value = cursor.getString(cursor.getColumnIndex(LiveDBHelper.LAST_URL));
        playUrls.put(key, value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      cursor.close();
      db.close();
    }
    return playUrls;
  }

  /**
   * Inserts a favourite row when the channel is flagged and otherwise deletes every row with its
   * title. The insert does not look for an existing row, so flagging the same channel twice leaves
   * two rows. queryFav still reports true, and one delete removes both.
   */
  public void updateFav(Channel channel) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    if (channel.isFav()) {
      contentValues.put(LiveDBHelper.C_FAV_NAME, channel.getTitle());
      contentValues.put(LiveDBHelper.FAVORITE, 1);
      db.insert(LiveDBHelper.FAV_DB, null, contentValues);
    } else {
      String args[] = new String[] {channel.getTitle()};
      db.delete(LiveDBHelper.FAV_DB, LiveDBHelper.C_FAV_NAME + " = ?", args);
    }

    db.close();
  }

  /**
   * 初始化本地数据库
   * 
   * @param data 如果有数据则初始化数据库，否则不做任何操作。
   */
  public boolean initDB(TvList data) {
    // Replaces the channel catalogue inside one transaction: if any step throws, endTransaction
    // rolls back, the old rows stay and false is returned. play_info and channel_fav are not
    // cleared, so play history and favourites survive a refresh and reattach to any channel with
    // the same title. Null data returns false without opening the database.
    boolean result = false;
    if (data != null) {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.beginTransaction(); // 手动设置开启事务
      try {

        db.delete(LiveDBHelper.TYPE_DB, null, null);
        db.delete(LiveDBHelper.SOURCE_DB, null, null);
        db.delete(LiveDBHelper.CHANNEL_INFO_DB, null, null);
        db.delete(LiveDBHelper.CHAN_REL_TYPE, null, null);

        ContentValues contentValues = new ContentValues();

        HashMap<Integer, String> idMap = data.getMenu();
        ArrayList<Integer> ids = data.getIds();

        init_type_data(db, contentValues, ids, idMap);

        ArrayList<Channel> channels = data.getChannels();
        init_channel_data(db, contentValues, channels);

        db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        db.endTransaction(); // 处理完成
        db.close();
      }
    }
    return result;
  }

  /**
   * Inserts one channel_type row per id, in the order of ids. Autoincrement then assigns ascending
   * ids in that same order, which queryTypes relies on to return the menu in the same order.
   */
  private void init_type_data(SQLiteDatabase db, ContentValues contentValues, ArrayList<Integer> ids,
      HashMap<Integer, String> idMap) {
    // 读取channel type 数据，保存到数据库里
    for (Integer id : ids) {
      // contentValues is shared by all the init helpers, so it is cleared before each row to keep
      // another table's keys from leaking in.
      contentValues.clear();
      contentValues.put(LiveDBHelper.TYPE_ID, id);
      contentValues.put(LiveDBHelper.TYPE_NAME, idMap.get(id));
      db.insert(LiveDBHelper.TYPE_DB, null, contentValues);
    }
  }

  /**
   * Stores each source with source_order set to its list index. For sources [a, b] the rows get
   * orders 0 and 1, which querySources sorts back into the same order.
   */
  private void init_source_data(SQLiteDatabase db, ContentValues contentValues, Channel channel) {
    ArrayList<Source> sources = channel.getSources();
    String channel_name = channel.getTitle();
    Source source;
    int size = sources.size();
    for (int x = 0; x < size; x++) {
      contentValues.clear();
      contentValues.put(LiveDBHelper.SOURCE_C_NAME, channel_name);
      contentValues.put(LiveDBHelper.SOURCE_ORDER, x);

      source = sources.get(x);
      contentValues.put(LiveDBHelper.SOURCE_URL, source.url);
      db.insert(LiveDBHelper.SOURCE_DB, null, contentValues);
    }
  }

  /**
   * Writes one relation row per entry in types, each carrying the channel's title and number,
   * which is the pair queryType filters on.
   */
  private void init_chan_rel_type(SQLiteDatabase db, ContentValues contentValues, Channel channel) {
    String[] types = channel.getTypes();
    int size = types.length;

    for (int x = 0; x < size; x++) {
      contentValues.clear();
      contentValues.put(LiveDBHelper.REL_C_NAME, channel.getTitle());
      contentValues.put(LiveDBHelper.REL_T_ID, types[x]);
      contentValues.put(LiveDBHelper.REL_C_NUM, channel.getNum());
      db.insert(LiveDBHelper.CHAN_REL_TYPE, null, contentValues);
    }
  }

  /**
   * Inserts each channel row before its sources and relations. Those helpers clear contentValues
   * themselves, so the channel row has to be written before they run.
   */
  private void init_channel_data(SQLiteDatabase db, ContentValues contentValues,
      ArrayList<Channel> channels) {

    int size = channels.size();
    for (int x = 0; x < size; x++) {
      contentValues.clear();
      Channel chan = channels.get(x);
      contentValues.put(LiveDBHelper.CHANNEL_ID, chan.getId());
      // Integer.valueOf throws NumberFormatException for a non-numeric num. That aborts initDB's
      // transaction and rolls back the whole refresh.
      contentValues.put(LiveDBHelper.NUM, Integer.valueOf(chan.getNum()));
      contentValues.put(LiveDBHelper.TITLE, chan.getTitle());
      contentValues.put(LiveDBHelper.ICON, chan.getIcon());
      contentValues.put(LiveDBHelper.EPG, chan.getEpg());
      contentValues.put(LiveDBHelper.TN, chan.getTn());

      db.insert(LiveDBHelper.CHANNEL_INFO_DB, null, contentValues);
      init_source_data(db, contentValues, chan);
      init_chan_rel_type(db, contentValues, chan);

    }
  }
}
