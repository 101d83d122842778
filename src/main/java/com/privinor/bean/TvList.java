/*
 * Live list data: the server address, the menu groups in three views and the channels. menu maps
 * id to name, order_value maps name to id, and ids keeps the list order that neither HashMap
 * preserves. The setters store whatever they are given, so whoever fills the object must keep the
 * three views consistent.
 */
package com.privinor.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**************************************************************************
 * 直播列表：服务器地址、菜单分组和频道
 **************************************************************************/
public class TvList {
  private String server;
  /** 菜单 id -> 菜单名 */
  private HashMap<Integer, String> menu;
  /** 菜单 id，按列表中的顺序 */
  private ArrayList<Integer> ids;
  /** 菜单名 -> 菜单 id */
  private HashMap<String, Integer> order_value;
  /**
   * Channels in list order. Each channel's types hold the menu ids it belongs to.
   */
  private ArrayList<Channel> channels;

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public HashMap<Integer, String> getMenu() {
    return menu;
  }

  public void setMenu(HashMap<Integer, String> menu) {
    this.menu = menu;
  }

  public ArrayList<Integer> getIds() {
    return ids;
  }

  public void setIds(ArrayList<Integer> ids) {
    this.ids = ids;
  }

  public HashMap<String, Integer> getOrder_value() {
    return order_value;
  }

  public void setOrder_value(HashMap<String, Integer> order_value) {
    this.order_value = order_value;
  }

  public ArrayList<Channel> getChannels() {
    return channels;
  }

  public void setChannels(ArrayList<Channel> channels) {
    this.channels = channels;
  }
}
