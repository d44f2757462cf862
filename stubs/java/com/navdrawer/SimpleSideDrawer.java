// Stand-in for the SimpleSideDrawer UI library (com.navdrawer.SimpleSideDrawer), a small working
// replacement, not the real library. The left and right "behind" views are inflated into the
// activity's window (added to the decor view, over the content, hidden) so that the activity's
// findViewById finds their views; opening a side shows its view, closing hides it again.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {

	private final Activity activity;
	private View leftBehindView;
	private View rightBehindView;
	/** The side now open (leftBehindView or rightBehindView), or null when closed. */
	private View openView;

	public SimpleSideDrawer(Activity activity) {
		this.activity = activity;
	}

	public void setLeftBehindContentView(int layoutResId) {
		leftBehindView = addBehindView(layoutResId, Gravity.LEFT);
	}

	public void setRightBehindContentView(int layoutResId) {
		rightBehindView = addBehindView(layoutResId, Gravity.RIGHT);
	}

	public View getLeftBehindView() {
		return leftBehindView;
	}

	public View getRightBehindView() {
		return rightBehindView;
	}

	public boolean isClosed() {
		return openView == null;
	}

	public void openLeftSide() {
		open(leftBehindView);
	}

	public void openRightSide() {
		open(rightBehindView);
	}

	public void closeLeftSide() {
		close(leftBehindView);
	}

	public void closeRightSide() {
		close(rightBehindView);
	}

	private View addBehindView(int layoutResId, int gravity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View view = LayoutInflater.from(activity).inflate(layoutResId, decor, false);
		ViewGroup.LayoutParams inflated = view.getLayoutParams();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(inflated.width, inflated.height, gravity | Gravity.FILL_VERTICAL);
		view.setVisibility(View.GONE);
		decor.addView(view, params);
		return view;
	}

	private void open(View side) {
		if (openView != null && openView != side) {
			openView.setVisibility(View.GONE);
		}
		side.setVisibility(View.VISIBLE);
		side.bringToFront();
		openView = side;
	}

	private void close(View side) {
		side.setVisibility(View.GONE);
		if (openView == side) {
			openView = null;
		}
	}
}
