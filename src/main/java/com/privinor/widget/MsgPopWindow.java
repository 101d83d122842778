/*
 * A non-focusable message popup that shows text at the right-center of a given parent view.
 * setMsgInfo sets plain or styled text, and show() opens the window only when a parent exists and
 * it is not already open. Setting text while the window is open updates it in place.
 */
package com.privinor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinor.livetv2.R;

@SuppressLint("ViewConstructor")
public class MsgPopWindow extends PopupWindow {
    private Context mContext;
    private Handler mHandler;
    private TextView tvMsgShow;
    private View mParentView;

    @SuppressWarnings("deprecation")
    public MsgPopWindow(Context context, Handler handler, View parent_view) {
        if (mContext == null)
            mContext = context;
        if (mHandler == null)
            mHandler = handler;
        if (mParentView == null)
            mParentView = parent_view;
        init();
        setAnimationStyle(R.style.RightMsgAnimation);
    }

    @SuppressWarnings("deprecation")
    private void init() {

        // An empty BitmapDrawable background is set, and with focus off, key input stays with the
        // window underneath.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(false);

        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout popupMenuLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.msg_layout,
                null);
        tvMsgShow = (TextView) popupMenuLayout.findViewById(R.id.msg_info);
        setContentView(popupMenuLayout);
    }

    /**
     * Styled text keeps its spans; the String overload below sets plain text.
     */
    public void setMsgInfo(SpannableString str) {
        if (tvMsgShow != null)
            tvMsgShow.setText(str);
    }

    public void setMsgInfo(String str) {
        if (tvMsgShow != null)
            tvMsgShow.setText(str);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Calling show while already open does nothing, so new text must be set through setMsgInfo
     * rather than by showing again.
     */
    public void show() {
        if (mParentView != null) {
            if (!isShowing())
                showAtLocation(mParentView, Gravity.RIGHT | Gravity.CENTER, 0, 0);
        }
    }
}
