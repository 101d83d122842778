/*
 * Shows a text notice as its own window. init inflates the layout into this RelativeLayout and
 * builds window params: centered, wrap-content, translucent, not focusable and not touchable. Each
 * show overload ends in show(String), which colors the text through StringUtil.getSpannable and
 * attaches the view to the WindowManager on the first call. Later calls only make it visible.
 * dismiss hides it but leaves it attached.
 */
package com.privinor.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinor.livetv2.R;
import com.privinor.util.StringUtil;

/**
 * 以浮动窗口显示的文字提示
 */
public class TextProgressBar extends RelativeLayout {
	
	private TextView titleView;
	
	private WindowManager wm;
    private WindowManager.LayoutParams mDecorLayoutParams;
	
	private Context context;


    public TextProgressBar(Context context) {
        super(context);
        init(context);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    
    private void init(Context context){
    	this.context = context;
    	initFloatingWindowLayout();
    	LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  mInflater.inflate(R.layout.text_progressbar, this);
		this.titleView = (TextView) view.findViewById(R.id.progressbar_text);
    }
    
    private void initFloatingWindowLayout() {
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDecorLayoutParams = new WindowManager.LayoutParams();
        WindowManager.LayoutParams lp = mDecorLayoutParams;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.format = PixelFormat.TRANSLUCENT;
        // Key and touch input pass to the windows beneath, so the notice never takes them.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
    /**显示*/
    public void show(){
    	show(null);
    }
    
    /**显示*/
    public void show(int titleID){
    	String title = context.getResources().getString(titleID);
    	show(title);
    }
    
    /**显示*/
    public void show(String title){
    	
		// A null title, as from show(), displays empty text.
		String spannableStr = title == null?"" : title;

		this.titleView.setText(StringUtil.getSpannable(spannableStr,
                getResources().getColor(R.color.theme),
				getResources().getString(R.string.hight_light_lr_btn)));
    	// No parent means the view is not yet in the window manager, so it is added once and later
    	// calls only toggle visibility.
    	if(this.getParent() == null){
    		wm.addView(this, this.mDecorLayoutParams);
    	}else{
    		this.setVisibility(VISIBLE);
    	}
    }
    
    /**隐藏*/
    public void dismiss(){
    	// Before the first show there is no parent, and this does nothing.
    	if(this.getParent() != null){
    		this.setVisibility(INVISIBLE);
    	}
    }
    
}
