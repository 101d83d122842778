/*
 * Plain holder for one programme-guide entry: the play time, programme name, number and total, all
 * kept as strings. No value is parsed or checked here.
 */
package com.privinor.bean;

/**************************************************************************
 * 节目单中的一个节目
 **************************************************************************/
public class EpgInfo {
  private String playTime;
  private String programName;
  private String num;
  private String total;

  public String getPlayTime() {
    return playTime;
  }

  public void setPlayTime(String playTime) {
    this.playTime = playTime;
  }

  public String getProgramName() {
    return programName;
  }

  public void setProgramName(String programName) {
    this.programName = programName;
  }

  public String getNum() {
    return num;
  }

  public void setNum(String num) {
    this.num = num;
  }

  public void setTotal(String total) {
    this.total = total;
  }
}
