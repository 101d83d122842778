/*
 * Holds one playback address of a channel; setUrl returns the same object so the assignment can be
 * chained.
 */
package com.privinor.bean;

/**************************************************************************
 * 视频源结构
 **************************************************************************/
public class Source {
  public String name;
  public int tn;
  public String url;
  public String os;

  public Source setUrl(String url) {
    this.url = url;
    return this;
  }


}
