/*
 * Holds one entry of the recommended app list: name, package name, version, image URL, download
 * URL and an installed flag. It also holds a Drawable icon and a Bitmap pic ready for display.
 * Values are filled in one setter at a time, and nothing here checks them against each other.
 */
package com.privinor.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**************************************************************************
 * 推荐应用（推荐APK列表中的一项）
 **************************************************************************/
public class RecomAppInfo {
  private int id;
  private String appName;
  private String version;
  private String packageName;
  private String picUrl;
  /**
   * A plain flag; nothing in this class asks the package manager, so whoever fills the object must
   * keep it current.
   */
  private boolean installed;
  private Drawable icon;
  private Bitmap pic;
  private String appUrl;

  public void setId(int id) {
    this.id = id;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setPicUrl(String picUrl) {
    this.picUrl = picUrl;
  }

  public boolean isInstalled() {
    return installed;
  }

  public void setInstalled(boolean installed) {
    this.installed = installed;
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public Bitmap getPic() {
    return pic;
  }

  public String getAppUrl() {
    return appUrl;
  }

  public void setAppUrl(String appUrl) {
    this.appUrl = appUrl;
  }
}
