/*
 * Stand-in for the jp.myem.lib library, which no registry serves: the base of a screen's
 * controller, joined to its Activity, host and view.
 */
package jp.myem.lib.controller;

import android.app.Activity;

import jp.myem.lib.view.IViewGroup;
import jp.myem.lib.view.ViewBase;

public class ControllerBase {
	protected Activity mActivity;
	protected IViewGroup mParent;
	protected ViewBase mView;

	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		this.mActivity = act;
		this.mParent = parent;
		this.mView = view;
	}

	public void destroy() {
		this.mActivity = null;
		this.mParent = null;
		this.mView = null;
	}
}
