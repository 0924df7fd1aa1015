/*
 * Stand-in for the jp.myem.lib library, which no registry serves: the base of a screen, holding
 * its bitmaps and image views, with name-to-id helpers over the app's resources.
 */
package jp.myem.lib.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.myem.lib.Util;

public abstract class ViewBase {
	protected Activity mActivity;
	protected IViewGroup mParent;
	protected ViewGroup mContainer;
	protected SparseArray<Bitmap> mBitmapList = new SparseArray<Bitmap>();
	protected List<ImageView> mImageViewList = new ArrayList<ImageView>();
	protected boolean mDestroyed = false;

	public abstract void setup(Activity act, IViewGroup parent, ViewGroup container);

	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
		for (ImageView iv : mImageViewList) {
			iv.setImageDrawable(null);
		}
		mImageViewList.clear();
		for (int i = 0; i < mBitmapList.size(); i++) {
			Bitmap bmp = mBitmapList.valueAt(i);
			if (bmp != null) {
				bmp.recycle();
			}
		}
		mBitmapList.clear();
		mDestroyed = true;
	}

	protected int __(String name) {
		return Util.getId(mActivity, name, "id");
	}

	protected int _layout(String name) {
		return Util.getId(mActivity, name, "layout");
	}

	protected int _drawable(String name) {
		return Util.getDrawableId(mActivity, name);
	}

	protected int _raw(String name) {
		return Util.getId(mActivity, name, "raw");
	}

	protected int _string(String name) {
		return Util.getId(mActivity, name, "string");
	}

	protected int _integer(String name) {
		return Util.getId(mActivity, name, "integer");
	}
}
