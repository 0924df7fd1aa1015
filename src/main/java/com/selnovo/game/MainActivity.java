package com.selnovo.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.selnovo.game.db.Sound;
import com.selnovo.game.view.shop.ShopTopView;

import jp.myem.lib.view.IViewGroup;

/**
 * 起動画面: 駅弁屋TOP画面を開く
 */
public class MainActivity extends Activity implements IViewGroup {
	ShopTopView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);

		Sound.setup(this);

		mView = new ShopTopView();
		mView.setup(this, this, container);
	}

	// setup already starts the timer and the BGM, so the view is paused on stop and resumed on
	// restart, not on the first resume.
	@Override
	protected void onStop() {
		mView.onPause();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mView.onResume();
	}

	@Override
	protected void onDestroy() {
		mView.destroy();
		super.onDestroy();
	}
}
