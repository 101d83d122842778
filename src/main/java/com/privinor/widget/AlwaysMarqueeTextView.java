package com.privinor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 不需要焦点也一直滚动的 TextView (ellipsize="marquee" 在布局中设置)
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The marquee only runs in a focused TextView.
	@Override
	public boolean isFocused() {
		return true;
	}
}
