/*
 * Menu group with an id and a title. equals and hashCode use only the id, so two groups with the
 * same id but different titles match.
 */
package com.privinor.bean;

/**************************************************************************
 * 频道分组（菜单），id 相同即为同一分组
 **************************************************************************/
public class ChannelType {
  public int id;
  public String title;

  public ChannelType() {
  }

  public ChannelType(int id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ChannelType && ((ChannelType) o).id == id;
  }

  @Override
  public int hashCode() {
    return id;
  }
}
