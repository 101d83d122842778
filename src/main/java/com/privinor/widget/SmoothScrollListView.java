/*
 * A ListView for key-driven navigation that paints a highlight bitmap behind the selected row.
 * onFocusChanged records focus, and onDraw then chooses between the focus bitmap and the unfocused
 * bitmap and draws it at the selected row's top. onLayout stores the view size and a row height
 * taken once from the first child, and rescales both bitmaps to that size when a focus bitmap is
 * set. onKeyDown handles up and down keys before handing them to ListView: it works out highlight
 * moves from the visible positions and row geometry, runs them on a Scroller, sometimes scrolls
 * the list with smoothScrollBy, and keeps scrollState between presses.
 */
package com.privinor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.privinor.livetv2.R;
import com.privinor.util.LogUtils;

import java.lang.reflect.Method;

public class SmoothScrollListView extends ListView {
	private Bitmap mFocusBitmap = null;
	private Context mContext;
	private Bitmap mBitmap;
	private Matrix mMatrix;
	private Scroller mScroller;

	/**
	 * Target top in pixels for the current move, reused by several key branches.
	 */
	private int mTop;

	private int mWidth;

	private int mHeight;

	private boolean itemFocused;

	private boolean hasFocus;

	/**
	 * Height of the first child at the first layout that has children; it is used as the height of
	 * every row.
	 */
	private int mChildHeight;

	private boolean hasMeasured = false;

	private static final int SCROLL_DURATION = 400;

	/**
	 * 0 for a normal move, 1 after the end-of-list move below, 2 after moving up to position 1;
	 * the DPAD_DOWN branches read it on the next press.
	 */
	private byte scrollState = 0;

	private Method mPageScroll_Method;
	private Method mArrowScroll_Method;

	/**
	 * Sentinel meaning that init falls back to the default highlight resource.
	 */
	private final int NO_DRAWABLE = -100;

	public SmoothScrollListView(Context context) {
		super(context);
		init(context, NO_DRAWABLE);
	}

	public SmoothScrollListView(Context context, int drawable) {
		super(context);
		init(context, drawable);
	}

	public SmoothScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, NO_DRAWABLE);
	}

	public SmoothScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, NO_DRAWABLE);
	}

	private void init(Context context, int drawable) {
		this.mContext = context;
		mScroller = new Scroller(mContext);
		setVerticalFadingEdgeEnabled(false);
		mMatrix = new Matrix();
		// The unfocused highlight, shown while the list lacks focus.
		mBitmap = BitmapFactory.decodeResource(context.getResources(), drawable == NO_DRAWABLE ? R.drawable.live_type_list_item_bg_sel : drawable);
		initReflect();
	}

	private void initReflect(){
		// If either lookup fails, the trace is printed and the Method fields stay null.
		try {
			mPageScroll_Method = ListView.class.getDeclaredMethod("pageScroll", new Class[] { int.class });
			mArrowScroll_Method = ListView.class.getDeclaredMethod("arrowScrollImpl", new Class[] { int.class });
			mPageScroll_Method.setAccessible(true);
			mArrowScroll_Method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void itemFocus() {
		itemFocused = true;
	}

	private void setScroller(int newY) {
		mScroller.setFinalY(newY);
	}

	private void setTmpSelection(int position) {

	}

	public int getItemNum() {
		return this.getChildCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// ViewGroup draws its children after onDraw, so the bitmap lands beneath the selected row.
		// super.onDraw is not called.
		if (hasFocus && getSelectedView() != null) {
			// itemFocused is set by the selection calls and is never cleared, so once any
			// selection is made only mFocusBitmap decides this case.
			if (itemFocused && mFocusBitmap != null) {
				// Pins the Scroller's end to the current row so a running animation finishes
				// there. The bitmap itself is drawn at the row's live top, not at the Scroller
				// value.
				setScroller(getSelectedView().getTop());
				canvas.drawBitmap(mFocusBitmap, 0, getSelectedView().getTop(), null);
			}
		} else {
			// Reached when unfocused, and also when focused with no selected row, in which case
			// item is null and nothing is drawn.
			View item = getSelectedView();
			if (item != null) {
				canvas.drawBitmap(mBitmap, 0, getSelectedView().getTop(), null);
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		this.hasFocus = gainFocus;
		// 当view获得或失去焦点时重新绘制view
		if (getChildCount() > 0 && getSelectedView() != null) {
			this.invalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		View selectedView = getSelectedView();
		final int lastPosition = getLastVisiblePosition();
		final int firstPosition = getFirstVisiblePosition();
		final int selectedPosition = getSelectedItemPosition();

		/*
		 * 技巧。 每个item背景高度mChildHeight，分割线高度getDividerHeight()，文本框渲染fading高度getVerticalFadingEdgeLength()
		 * 可见区域高度mHeight。 可见item中的最后一个可能是部分可见item。可见Item数量currentSelectCount尤其重要。
		 */

		if (selectedView != null) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_DOWN: {

					//列表已显示到末尾，选中可见Item中的倒数第二个
					if (lastPosition == getAdapter().getCount() - 1 && selectedPosition == lastPosition - 1 && scrollState == 0) {
						LogUtils.specialLog("1");
						View lastVisibleView = getChildAt(lastPosition - firstPosition);
						int resetClip = mChildHeight - mHeight % (mChildHeight + getDividerHeight());
						int mScrollDistance = lastVisibleView.getTop() - selectedView.getTop() - resetClip;
						// The last row overflows the bottom, so the full distance to its top is
						// used instead.
						if ((lastVisibleView.getTop() + mChildHeight) > mHeight) {
							mScrollDistance = lastVisibleView.getTop() - selectedView.getTop();
						}
						if (mFocusBitmap != null) {
							mScroller.startScroll(0, selectedView.getTop(), 0, mScrollDistance, SCROLL_DURATION);
						}
						// Blocks this branch from repeating, and keeps the page scroll at 177 from
						// running on the next press.
						scrollState = 1;
						break;
					}

					//中间
					if (selectedPosition < (lastPosition - 1)) {
						LogUtils.specialLog("2");
						// One row pitch down, e.g. 60 + 2 = 62 px.
						mTop = selectedView.getTop() + mChildHeight + getDividerHeight();
						if (mFocusBitmap != null) {
							mScroller.startScroll(0, selectedView.getTop(), 0, mTop - selectedView.getTop(), SCROLL_DURATION);
						}
						scrollState = 0;

					} else //可见Item中的倒数第二个
					if (selectedPosition == (lastPosition - 1)) {
						LogUtils.specialLog("3");
						if (scrollState != 1) {
							// Page distance. The fading edge is disabled in init, so that term is
							// 0. Example: 400 - 60 - 0 - 4 - 1 = 335 px.
							mTop = mHeight - mChildHeight - getVerticalFadingEdgeLength() - getDividerHeight()*2 - 1;
							smoothScrollBy(mTop, SCROLL_DURATION);
						}
						int currentSelectCount = lastPosition - firstPosition;
						int restSelectCount = getAdapter().getCount() - 1 - lastPosition;
						int resetClip = mChildHeight - mHeight % (mChildHeight + getDividerHeight());
						// By default the highlight animates back to the list top (y 0).
						int mScrollDistance = - selectedView.getTop();
						// Fewer rows remain than are visible, so the target is the child that many
						// rows from the end. Example: visible 10..16 (6), count 20, rest 3 gives
						// child index 3.
						if (restSelectCount < currentSelectCount) {
							mScrollDistance = getChildAt(currentSelectCount - restSelectCount).getTop() - selectedView.getTop() - resetClip;
							if ((selectedView.getBottom() + (getDividerHeight() * 2)) >= mHeight) {
								mScrollDistance = mScrollDistance - mHeight;
							}
						}

						if (mFocusBitmap != null) {
							mScroller.startScroll(0, selectedView.getTop(), 0, mScrollDistance, SCROLL_DURATION);
						}
						scrollState = 0;
					} else //可见Item中的第二个
					if (selectedPosition == firstPosition + 1) {
						LogUtils.specialLog("4");
						// firstPosition is 0 here, so the highlight animates to the top.
						if(selectedPosition == 1){
							if (mFocusBitmap != null) {
								mScroller.startScroll(0, selectedView.getTop(), 0, -selectedView.getTop(), SCROLL_DURATION);
							}
							scrollState = 2;
						}else{
							mTop = mHeight - mChildHeight - getVerticalFadingEdgeLength() - getDividerHeight()*2 - 1;
							smoothScrollBy(-mTop, SCROLL_DURATION);
							int currentSelectCount = lastPosition - firstPosition;
							int restSelectCount = firstPosition;
							int mScrollDistance = mTop - selectedView.getTop();
							if (restSelectCount < currentSelectCount) {
								// Example: height 400, divider 2, first position 2, top 62: 402 *
								// 2 - 62 = 742.
								mScrollDistance = (mHeight + getDividerHeight()) * restSelectCount - selectedView.getTop();
							}
							if (mFocusBitmap != null) {
								mScroller.startScroll(0, selectedView.getTop(), 0, mScrollDistance, SCROLL_DURATION);
							}
							scrollState = 0;
						}
					} else
						//可见Item的控制
						if (selectedPosition > firstPosition) {
							LogUtils.specialLog("5");
						mTop =  selectedView.getTop() - mHeight - getDividerHeight();
						if (mFocusBitmap != null) {
							mScroller.startScroll(0, selectedView.getTop(), 0, mTop - selectedView.getTop(), SCROLL_DURATION);
						}
						scrollState = 0;

					}
					break;
				}

				case KeyEvent.KEYCODE_DPAD_UP: {

					//可见Item中第二个之后的
					if(selectedPosition > firstPosition + 1){
						LogUtils.specialLog("12");
						// Same one-pitch offset as the down branch at 168.
						mTop = selectedView.getTop() + mChildHeight + getDividerHeight();
						if (mFocusBitmap != null) {
							mScroller.startScroll(0, selectedView.getTop(), 0, mTop - selectedView.getTop(), SCROLL_DURATION);
						}
						scrollState = 0;

					} else //可见Item中的第二个
					if (selectedPosition == firstPosition + 1) {
						LogUtils.specialLog("13");
						if (scrollState != 1) {
							mTop = mHeight - mChildHeight - getVerticalFadingEdgeLength() - getDividerHeight()*2 - 2;
							smoothScrollBy(-mTop, SCROLL_DURATION);
						}
						int currentSelectCount = lastPosition - firstPosition;
						int restSelectCount = getAdapter().getCount() - 1 - lastPosition;
						// Same geometry as 181–189, but the default distance is the row's bottom.
						int resetClip = mChildHeight - mHeight % (mChildHeight + getDividerHeight());
						int mScrollDistance = selectedView.getBottom();
						if (restSelectCount < currentSelectCount) {
							mScrollDistance = getChildAt(currentSelectCount - restSelectCount).getTop() - selectedView.getTop() - resetClip;
							if ((selectedView.getBottom() + (getDividerHeight() * 2)) >= mHeight) {
								mScrollDistance = mScrollDistance - mHeight;
							}
						}

						if (mFocusBitmap != null) {
							LogUtils.specialLog("getBottom : " + selectedView.getBottom() + "  scrollY : " + mScrollDistance);
							// Unlike the other branches, this animation starts from the selected
							// row's bottom.
							mScroller.startScroll(0, selectedView.getBottom(), 0, mScrollDistance, SCROLL_DURATION);
						}
						scrollState = 0;
					}
					break;
				}

				default:
					break;
			}
		}
		// Every key reaches ListView; the animations above are side effects of the press.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.mWidth = this.getWidth();
		this.mHeight = this.getHeight();

		if (getChildCount() > 0) {
			if (!hasMeasured) {
				// Measured only once, so later changes to row heights are not picked up.
				mChildHeight = this.getChildAt(0).getHeight();
				hasMeasured = true;
			}

			if (mFocusBitmap != null) {
				System.out.println("before mFocusBitmap = " + mFocusBitmap.getWidth());
				float scaleX = (float) mWidth / mFocusBitmap.getWidth();
				float scaleY = (float) mChildHeight / mFocusBitmap.getHeight();
				mMatrix.setScale(scaleX, scaleY);
				// Each scale comes from the bitmap's current size, so repeated layouts keep it
				// near mWidth by mChildHeight.
				mFocusBitmap = Bitmap.createBitmap(mFocusBitmap, 0, 0, mFocusBitmap.getWidth(), mFocusBitmap.getHeight(), mMatrix, true);
				// The unfocused bitmap is rescaled only on this path, when a focus bitmap is set.
				scaleX = (float) mWidth / mBitmap.getWidth();
				scaleY = (float) mChildHeight / mBitmap.getHeight();
				mMatrix.setScale(scaleX, scaleY);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mMatrix, true);
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Goes through setSelection, so itemFocused is also set.
		setMSelection(0);
	}

	/*
	 * select the item at the given position
	 */
	public void setMSelection(int paramInt) {
		setTmpSelection(paramInt);
		setSelection(paramInt);
	}

	public void setFocusBitmap(int id) {
		// Takes effect in the next onLayout, which scales it; until then it is drawn at its
		// decoded size.
		this.mFocusBitmap = BitmapFactory.decodeResource(getResources(), id);
	}

	public void setUnfocusNone() {
		// Replaces the unfocused highlight with a transparent 1x1 bitmap. onLayout stretches it to
		// row size when a focus bitmap is set.
		this.mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Each selection path marks itemFocused so onDraw may use the focus bitmap.
		itemFocus();
	}

	@Override
	public void setItemChecked(int position, boolean value) {
		super.setItemChecked(position, value);
		itemFocus();
	}

	@Override
	public void setSelectionFromTop(int position, int y) {
		super.setSelectionFromTop(position, y);
		itemFocus();
	}

	public interface KeyEventListener {
		public boolean dispatchKeyEvent(KeyEvent event);
	}

	private KeyEventListener eventListener;

	public void setEventListener(KeyEventListener listener) {
		this.eventListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listener sees each event first. When it returns true, the event is consumed and
		// ListView, including onKeyDown, never gets it.
		boolean bRet = false;
		if (eventListener != null) {
			bRet = eventListener.dispatchKeyEvent(event);
		}
		if (!bRet) {
			return super.dispatchKeyEvent(event);
		}
		return bRet;
	}

}
