/*
 * Holds one live channel's display data, its playback sources and its play state. Sources are read
 * by index in getSource or matched by URL in setBestSource. setBestSource records the matching
 * index in defaultTn so playback can resume from the last used source. Identity is the title alone
 * for both equals and hashCode, so contains, indexOf and hash sets treat channels with the same
 * title as one.
 */
package com.privinor.bean;

import java.util.ArrayList;

/**************************************************************************
 * 频道结构，两个频道的名字相同即为同一频道
 **************************************************************************/
public class Channel {
  private String id;
  private String num;
  private String url;
  private String epg;
  private String icon;
  private String title;
  /** 源的个数 */
  private int tn;
  /** 所属分组（菜单 id），解析 DIY 列表时不设置 */
  private String[] types = new String[0];
  /**
   * May be null. setBestSource checks for that, but getSource does not.
   */
  private ArrayList<Source> sources;
  private boolean fav;
  /** 上次播放的源的索引（从0开始） */
  private int defaultTn;

  /**
   * 查找频道时得到的分组 id 和在分组中的位置
   */
  public static class FindData {
    public int m_menu;
    public int m_index;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * pid 即频道 id
   */
  public String getPid() {
    return id;
  }

  public String getNum() {
    return num;
  }

  public void setNum(String num) {
    this.num = num;
  }

  /**
   * Stores the number as its decimal text, so setNum(7) and setNum("7") leave the same value.
   */
  public void setNum(int num) {
    this.num = String.valueOf(num);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getEpg() {
    return epg;
  }

  public void setEpg(String epg) {
    this.epg = epg;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getTn() {
    return tn;
  }

  public void setTn(int tn) {
    this.tn = tn;
  }

  public String[] getTypes() {
    return types;
  }

  public void setTypes(String[] types) {
    this.types = types;
  }

  public ArrayList<Source> getSources() {
    return sources;
  }

  public void setSources(ArrayList<Source> sources) {
    this.sources = sources;
  }

  /**
   * 第 index 个源（从0开始）的地址
   */
  public String getSource(int index) {
    // Throws if sources is null or index is outside 0 to size-1. No range check is done here.
    return sources.get(index).url;
  }

  public boolean isFav() {
    return fav;
  }

  public void setFav(boolean fav) {
    this.fav = fav;
  }

  public void changeFav() {
    fav = !fav;
  }

  /**
   * 上次播放的地址：是该频道的某个源时，下次从这个源开始播放
   */
  public void setBestSource(String url) {
    // With no source list or no URL, the earlier defaultTn is kept.
    if (sources == null || url == null) {
      return;
    }
    // Takes the first source whose URL is equal. If none matches, the loop ends and defaultTn
    // stays as it was. For example, sources a, b, a with url a gives 0.
    for (int x = 0; x < sources.size(); x++) {
      if (url.equals(sources.get(x).url)) {
        defaultTn = x;
        return;
      }
    }
  }

  public int getDefaultTn() {
    return defaultTn;
  }

  public void setDefaultTn(int defaultTn) {
    this.defaultTn = defaultTn;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Channel)) {
      return false;
    }
    String other = ((Channel) o).title;
    // Two channels with null titles are equal. This matches hashCode, which gives 0 for a null
    // title.
    return title == null ? other == null : title.equals(other);
  }

  @Override
  public int hashCode() {
    return title == null ? 0 : title.hashCode();
  }
}
