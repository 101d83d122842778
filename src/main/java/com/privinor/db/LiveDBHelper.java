/*
 * Defines the schema of the local live-TV SQLite store and creates or rebuilds it through the
 * SQLiteOpenHelper callbacks. The public name constants are the table and column names that
 * LiveDataHelper uses in its queries, so renaming a column means changing both the constant and
 * the matching CREATE string. Tables are linked by channel title rather than by a key: the source,
 * favourite, play history and type relation rows each store the channel's title.
 */
package com.privinor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**************************************************************************
 * 电视直播数据库帮助类，表的结构定义放在这里。 加入一个新的表，请修改 onCreate 和 onUpgrade 方法。
 **************************************************************************/
public class LiveDBHelper extends SQLiteOpenHelper {
  /**
   * Joins each play record to the channel whose title equals p_c_name, newest last_time first, so
   * the first row is the most recently played channel. Because it is a LEFT JOIN, a play record
   * with no matching channel still appears.
   */
  public static final String SELECT_PLAY_LAST =
      "SELECT * FROM play_info LEFT JOIN channel_info ON play_info.p_c_name = channel_info.title ORDER BY play_info.last_time desc";

  private static final String DB_NAME = "privinor_live_tv2";
  /**
   * Raising this number makes the platform call onUpgrade on existing installs, which rebuilds
   * every table.
   */
  private static final int DB_VERSION = 3;

  // channel type table
  public static final String TYPE_DB = "channel_type";
  public static final String TYPE_ID = "type_id";
  public static final String TYPE_NAME = "type_name";

  // source table
  public static final String SOURCE_DB = "channel_source";
  public static final String SOURCE_C_NAME = "channel_name";
  public static final String SOURCE_ORDER = "source_order";
  public static final String SOURCE_URL = "source_url";

  // channle table
  public static final String CHANNEL_INFO_DB = "channel_info";
  public static final String CHANNEL_ID = "id";
  public static final String NUM = "num";
  public static final String TITLE = "title";
  public static final String URL = "url";
  public static final String ICON = "icon";
  public static final String EPG = "epg";
  public static final String TN = "tn";

  // play info table
  public static final String PLAY_INFO_DB = "play_info";
  public static final String P_C_NAME = "p_c_name";
  public static final String T_ID = "t_id";
  public static final String T_INDEX = "t_index";
  public static final String LAST_TIME = "last_time";
  public static final String LAST_URL = "last_url";

  // channel and type rel table
  public static final String CHAN_REL_TYPE = "c_rel_t";
  public static final String REL_C_NAME = "rel_c_name";
  public static final String REL_T_ID = "rel_tid";
  public static final String REL_C_NUM = "c_num";

  // fav table
  public static final String FAV_DB = "channel_fav";
  public static final String C_FAV_NAME = "c_fav_name";
  public static final String FAVORITE = "favorite";

  private static final String CREATE_TYPE =
      "CREATE TABLE IF NOT EXISTS channel_type(id Integer primary key autoincrement,type_id Integer, type_name text)";
  private static final String CREATE_SOURCE =
      "CREATE TABLE IF NOT EXISTS channel_source(channel_name text, source_order Integer, source_url text)";
  /**
   * tn falls back to 0 when an insert leaves it out.
   */
  private static final String CREATE_CHANNEL_INFO =
      "CREATE TABLE IF NOT EXISTS channel_info(id text,num Integer,title text,url text, icon text, epg text, tn Integer DEFAULT 0)";
  private static final String CREATE_PLAY_INFO =
      "CREATE TABLE IF NOT EXISTS play_info(p_c_name text,t_id Integer, t_index Integer,last_time long,last_url text)";
  /**
   * c_num and rel_tid have text affinity, so numbers written into them are stored as text.
   * queryType matches c_num against the channel number passed as a string argument.
   */
  private static final String CREATE_CHAN_REL_TYPE =
      "CREATE TABLE IF NOT EXISTS c_rel_t(id Integer primary key autoincrement,rel_c_name text, c_num text, rel_tid text)";
  /**
   * A channel counts as favourite when any row with its title exists; the favorite column is
   * written as 1 but is not read.
   */
  private static final String CREATE_FAV =
      "CREATE TABLE IF NOT EXISTS channel_fav(c_fav_name text, favorite Integer default 0)";

  private static final String DROP_TYPE = "DROP TABLE IF EXISTS channel_type";
  private static final String DROP_SOURCE = "DROP TABLE IF EXISTS channel_source";
  private static final String DROP_CHANNEL_INFO = "DROP TABLE IF EXISTS channel_info";
  private static final String DROP_PLAY_INFO = "DROP TABLE IF EXISTS play_info";
  private static final String DROP_CHAN_REL_TYPE = "DROP TABLE IF EXISTS c_rel_t";

  private static final String DROP_FAV = "DROP TABLE IF EXISTS channel_fav";

  private static final String INDEX_SOURCE_CNAME =
      "CREATE INDEX IF NOT EXISTS idxSourceCname on channel_source(channel_name)";

  public LiveDBHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  /**
   * Runs when the database file is first created. Every statement uses IF NOT EXISTS, so onUpgrade
   * can call it again after dropping tables. The index statements run last because each needs its
   * table to exist.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {

    db.execSQL(CREATE_TYPE);
    db.execSQL(CREATE_SOURCE);
    db.execSQL(CREATE_CHANNEL_INFO);
    db.execSQL(CREATE_PLAY_INFO);
    db.execSQL(CREATE_CHAN_REL_TYPE);
    db.execSQL(CREATE_FAV);
    db.execSQL(INDEX_SOURCE_CNAME);
    db.execSQL(INDEX_REL_CNAME);
    db.execSQL(INDEX_REL_NUM);
  }

  /**
   * These are static finals, set when the class loads, so they are ready even though onCreate uses
   * them above their declaration. They speed up queryType, which filters on rel_c_name and c_num.
   */
  private static final String INDEX_REL_CNAME =
      "CREATE INDEX IF NOT EXISTS idRelCname on c_rel_t(rel_c_name)";
  private static final String INDEX_REL_NUM =
      "CREATE INDEX IF NOT EXISTS idRelCnum on c_rel_t(c_num)";

  /**
   * Ignores both version numbers. Any upgrade drops all six tables, including play history and
   * favourites, and recreates them empty, so stored user data does not survive a DB_VERSION
   * change.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(DROP_TYPE);
    db.execSQL(DROP_SOURCE);
    db.execSQL(DROP_CHANNEL_INFO);
    db.execSQL(DROP_CHAN_REL_TYPE);

    db.execSQL(DROP_PLAY_INFO);
    db.execSQL(DROP_FAV);
    onCreate(db);
  }
}
