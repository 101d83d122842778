/*
 * Subclass of cxBase that hands out the inherited m_interface request builder through
 * getInterface.
 */
package com.android.chenxin;

import android.content.Context;

import com.android.jtsysex.JTSysExInterface;

public class cxOnline extends cxBase {
	public cxOnline(Context context,int product,String from){
		super(context);
	}
	public JTSysExInterface getInterface(){
		return m_interface;
	}
}
