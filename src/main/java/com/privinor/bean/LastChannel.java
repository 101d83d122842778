/*
 * Channel extended with the menu id (type) and the position (index) of the last played channel.
 * Because equality is inherited, it equals a plain Channel with the same title.
 */
package com.privinor.bean;

/**************************************************************************
 * 上一次播放的频道，以及它所在的分组（菜单 id）和在分组中的位置
 **************************************************************************/
public class LastChannel extends Channel {
  private int type;
  private int index;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
