/*
 * Builds and drives a shop screen: setup inflates the layout, decodes and caches bitmaps, sizes
 * and positions every view, and records the screen rectangle of each product slot in mPosList. It
 * then hands off to a controller, draws the slots from stored preferences, and starts a repeating
 * timer. Each tick walks through two main-thread posts to checkSaleTime, which asks getSalableList
 * which slots have been on display long enough. It sells up to three of them at random, credits
 * their price, empties the slot and drops a coin animation before redrawing slots and money.
 * onResume/onPause restart and stop the timer and background music, and destroy tears everything
 * down once.
 */
package com.selnovo.game.view.shop;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnovo.game.controller.shop.ShopTopViewController;
import com.selnovo.game.db.PrefDAO;
import com.selnovo.game.db.Sound;
import com.selnovo.game.db.csv.ProductCSV;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.myem.lib.Util;
import jp.myem.lib.controller.ControllerBase;
import jp.myem.lib.img.UrlImageView;
import jp.myem.lib.view.IViewGroup;
import jp.myem.lib.view.ViewBase;

/**
 * 駅弁屋TOP画面
 * 
 */
public class ShopTopView extends ViewBase {
	/**
	 * Created in setup after all views are laid out; destroy tears it down and nulls it.
	 */
	private ControllerBase mController;

	/**
	 * Built when the view object is constructed, so timer callbacks posted here run on that
	 * thread's Looper rather than on the Timer thread.
	 */
	private Handler mHandler = new Handler();
	private Timer mTimer;

	/**
	 * Checked by onTick and again inside its posted runnable; a true value skips sale checks
	 * without stopping the timer.
	 */
	public boolean isPause = false;

	/**
	 * Number of product slots in use: 9, 18 or 27, set in setup from how many of zakka 1 and 2 are
	 * owned. setupEkiben and getSalableList loop over exactly this many slots.
	 */
	private int mMaxProduct = 0;
	
	/**
	 * Maps each slot view name, such as ekiben_5, to the rectangle it was placed at in layout
	 * coordinates; checkSaleTime uses it to drop the coin under the sold item.
	 */
	private HashMap<String, Rect> mPosList = new HashMap<String, Rect>();
	
	/**
	 * Stays null if creation fails or throws; every later use checks for null first.
	 */
	private MediaPlayer mBgm;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		this.mActivity = act;
		this.mParent = parent;
		this.mContainer = container;
		
		View.inflate(act, _layout("shop_top"), container);

		Resources res = act.getResources();
		try {
			// Any failure creating or starting the looping music is swallowed so the screen still
			// builds without sound.
			mBgm = MediaPlayer.create(act, _raw("sound_bgm_yatai"));
			if (mBgm != null) {
				mBgm.setLooping(true);
				mBgm.start();
			}
		} catch (Exception e) { }

		// Counts owned zakka among ids 1 and 2; owning neither falls to the default of 9 slots,
		// one gives 18, both give 27.
		int zakka = 0;
		if (PrefDAO.hasZakka(act, 1)) {
			zakka++;
		}
		if (PrefDAO.hasZakka(act, 2)) {
			zakka++;
		}
		switch (zakka) {
		case 1:
			mMaxProduct = 18;
			break;
		case 2:
			mMaxProduct = 27;
			break;
		default:
			mMaxProduct = 9;
			break;
		}
		
		BitmapFactory.Options opt;
		Bitmap bitmap;

		// お金アイコン画像のセットアップ
		opt = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
		opt.inSampleSize = 2;
		bitmap = BitmapFactory.decodeResource(res, _drawable("icon_money"), opt);
		this.mBitmapList.put(_drawable("icon_money"), bitmap);
		
		// 蝋燭の火の画像
		opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		bitmap = BitmapFactory.decodeResource(res, _drawable("candle"), opt);
		this.mBitmapList.put(_drawable("candle"), bitmap);

		// 蝋燭の光の画像
		opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		bitmap = BitmapFactory.decodeResource(res, _drawable("candlelight"), opt);
		this.mBitmapList.put(_drawable("candlelight"), bitmap);

		// 背景画像のセットアップ
		opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel and has no alpha, which suits the opaque background.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmap = BitmapFactory.decodeResource(res, _drawable("shop_bg"), opt);
		this.mBitmapList.put(_drawable("shop_bg"), bitmap);

		ImageView backgroundIv = (ImageView)act.findViewById(__("shop_top_background"));
		backgroundIv.setImageBitmap(Util.setBitmapSize(act, bitmap, 640, 960));
		this.mImageViewList.add(backgroundIv);
		
		// お金ツルシ画像のセットアップ
		bitmap = BitmapFactory.decodeResource(res, _drawable("icon_point"));
		this.mBitmapList.put(_drawable("icon_point"), bitmap);
		
		ImageView moneyBackgroundIv = (ImageView)act.findViewById(__("money_background"));
		moneyBackgroundIv.setImageBitmap(bitmap);
		this.mImageViewList.add(moneyBackgroundIv);
		Util.setImageSize(act, moneyBackgroundIv, 321, 72);
		Util.setPosition(act, moneyBackgroundIv, 320, 10);
		
		// Each candle flame and its light share one bitmap and are given the same size and
		// position, so the light overlays the flame.
		Bitmap candleBmp = this.mBitmapList.get(_drawable("candle"));
		Bitmap candleLightBmp = this.mBitmapList.get(_drawable("candlelight"));
		// 上段の蝋燭
		for (int i = 1; i <= 4; i++) {
			ImageView cIv = (ImageView)act.findViewById(__("candle_" + String.valueOf(i)));
			cIv.setImageBitmap(candleBmp);
			
			this.mImageViewList.add(cIv);
			// Upper row x positions: i=1..4 gives -20, 170, 360, 550, all at y 80.
			int lx = (i-1)*190-20;
			int ly = 80;
			Util.setImageSize(act, cIv, 100, 100);
			Util.setPosition(act, cIv, lx, ly);
			
			ImageView clIv = (ImageView)act.findViewById(__("candlelight_" + String.valueOf(i)));
			clIv.setImageBitmap(candleLightBmp);
			this.mImageViewList.add(clIv);
			Util.setImageSize(act, clIv, 100, 100);
			Util.setPosition(act, clIv, lx, ly);
		}
		// 下段の蝋燭
		for (int i = 5; i <= 7; i++) {
			ImageView cIv = (ImageView)act.findViewById(__("candle_" + String.valueOf(i)));
			cIv.setImageBitmap(candleBmp);
			
			this.mImageViewList.add(cIv);
			// Lower row x positions: i=5..7 gives 80, 270, 460, all at y 435.
			int lx = (i-5)*190+80;
			int ly = 435;
			Util.setImageSize(act, cIv, 100, 100);
			Util.setPosition(act, cIv, lx, ly);
			
			ImageView clIv = (ImageView)act.findViewById(__("candlelight_" + String.valueOf(i)));
			clIv.setImageBitmap(candleLightBmp);
			this.mImageViewList.add(clIv);
			Util.setImageSize(act, clIv, 100, 100);
			Util.setPosition(act, clIv, lx, ly);
		}

		// お金アイコン画像の配置
		Bitmap moneyIconBmp = this.mBitmapList.get(_drawable("icon_money"));
		ImageView icon1Iv = (ImageView)act.findViewById(__("money_icon_1"));
		icon1Iv.setImageBitmap(moneyIconBmp);
		this.mImageViewList.add(icon1Iv);
		Util.setImageSize(act, icon1Iv, 79, 34);
		Util.setPosition(act, icon1Iv, 320, 40);

		ImageView icon2Iv = (ImageView)act.findViewById(__("money_icon_2"));
		icon2Iv.setImageBitmap(moneyIconBmp);
		this.mImageViewList.add(icon2Iv);
		Util.setImageSize(act, icon2Iv, 79, 34);
		Util.setPosition(act, icon2Iv, 300, 30);

		ImageView icon3Iv = (ImageView)act.findViewById(__("money_icon_3"));
		icon3Iv.setImageBitmap(moneyIconBmp);
		this.mImageViewList.add(icon3Iv);
		Util.setImageSize(act, icon3Iv, 79, 34);
		Util.setPosition(act, icon3Iv, 320, 20);
		
		// お金のラベル
		View label = act.findViewById(__("money_label"));
		Util.setImageSize(act, label, 280, 60);
		Util.setPosition(act, label, 330, 15);
		
		// Safe to call here because money_label was just looked up and sized above.
		this.setupMoney();
		
		// 広告アイコンの取得
		for (int i = 0; i < 3; i++) {
			int adIconId = __("ad_icon_" + String.valueOf(i + 1));
			UrlImageView adIcon = (UrlImageView)act.findViewById(adIconId);
			// The image URL is the ad_icon_img_base string followed by the icon number and .png,
			// so icon 2 loads base + "2.png".
			String imgurl = act.getString(_string("ad_icon_img_base")) + String.valueOf(i + 1) + ".png";
			adIcon.setImageUrl(imgurl);
			this.mImageViewList.add(adIcon);
			
			Util.setImageSize(act, adIcon, 80, 80);
			Util.setPosition(act, adIcon, (i * 100) + 10, 10);
		}
		{
			int adIconId = __("ad_icon_4");
			UrlImageView adIcon = (UrlImageView)act.findViewById(adIconId);
			String imgurl = act.getString(_string("ad_icon_img_base")) + "4.png";
			adIcon.setImageUrl(imgurl);
			this.mImageViewList.add(adIcon);
			
			Util.setImageSize(act, adIcon, 80, 80);
			// Icons 4 and 5 sit in the bottom corners at x 35 and 525, either side of the make
			// button at x 145.
			Util.setPosition(act, adIcon, 35, 680);
		}
		{
			int adIconId = __("ad_icon_5");
			UrlImageView adIcon = (UrlImageView)act.findViewById(adIconId);
			String imgurl = act.getString(_string("ad_icon_img_base")) + "5.png";
			adIcon.setImageUrl(imgurl);
			this.mImageViewList.add(adIcon);
			
			Util.setImageSize(act, adIcon, 80, 80);
			Util.setPosition(act, adIcon, 525, 680);
		}
		
		// 駅弁の表示
		mPosList.clear();
		int sellSize       = res.getInteger(_integer("SELL_SIZE"));
		// Slot size scales from the SELL_SIZE integer resource; with a value of 20 a slot would be
		// 100 by 68.
		int sellSizeWidth  = (int)(sellSize * 5.0f);
		int sellSizeHeight = (int)(sellSize * 3.4f);
		
		// 3*2*3
		for (int i = 1; i <= 3; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			// Middle group, first row: i=1..3 gives x 205, 265, 325 and y 168, 118, 168, so odd
			// slots sit 50 lower.
			int x = (i + 2) * 60 + 25;
			int y = (i % 2) * 50 + 118;

			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);
			
			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		for (int i = 4; i <= 6; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			int x = (i - 1) * 60 + 25;
			int y = (i % 2) * 50 + 358;

			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);
			
			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		for (int i = 7; i <= 9; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			int x = (i - 4) * 60 + 25;
			int y = (i % 2) * 50 + 528;
			
			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);
			
			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		
		// 3*2*3
		for (int i = 10; i <= 12; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			// Left group, first row: i=10..12 gives x 25, 85, 145 and y 118, 168, 118.
			int x = (i - 10) * 60 + 25;
			int y = (i % 2) * 50 + 118;

			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);
			
			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		for (int i = 13; i <= 15; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			int x = (i - 13) * 60 + 25;
			int y = (i % 2) * 50 + 358;
			
			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);
			
			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		for (int i = 16; i <= 18; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			int x = (i - 16) * 60 + 25;
			int y = (i % 2) * 50 + 528;
			
			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);

			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		
		// 3*2*3
		for (int i = 19; i <= 21; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			// Right group reverses the stagger: i=19..21 gives x 385, 445, 505 and y 118, 168,
			// 118, since odd i is subtracted.
			int x = (i - 13) * 60 + 25;
			int y = 168 - (i % 2) * 50;
			
			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);

			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		for (int i = 22; i <= 24; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			int x = (i - 16) * 60 + 25;
			int y = 408 - (i % 2) * 50;
			
			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);

			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		for (int i = 25; i <= 27; i++) {
			String imageName = "ekiben_" + String.valueOf(i);
			int ivId = Util.getId(act, imageName, "id");
			ImageView iv = (ImageView)act.findViewById(ivId);
			
			int x = (i - 19) * 60 + 25;
			int y = 578 - (i % 2) * 50;
			
			Util.setImageSize(act, iv, sellSizeWidth, sellSizeHeight);
			Util.setPosition(act, iv, x, y);

			mPosList.put(imageName, new Rect(x, y, x + sellSizeWidth, y + sellSizeHeight));
		}
		
		// 立て札の配置
		Bitmap treeBitmap = BitmapFactory.decodeResource(res, _drawable("tree"));
		this.mBitmapList.put(_drawable("tree"), treeBitmap);
		
		// Both sign views share one decoded bitmap, each scaled to 285 by 366, placed at x -125
		// and 480 so they hang off the left and right edges.
		ImageView treeIv = (ImageView)act.findViewById(__("tree1"));
		this.mImageViewList.add(treeIv);
		treeIv.setImageBitmap(Util.setBitmapSize(act, treeBitmap, 285, 366));
		Util.setPosition(act, treeIv, -125, 470);
		
		ImageView tree2Iv = (ImageView)act.findViewById(__("tree2"));
		this.mImageViewList.add(tree2Iv);
		tree2Iv.setImageBitmap(Util.setBitmapSize(act, treeBitmap, 285, 366));
		Util.setPosition(act, tree2Iv, 480, 470);

		Bitmap treeLight2Bitmap = BitmapFactory.decodeResource(res, _drawable("treelight2"));
		this.mBitmapList.put(_drawable("treelight2"), treeLight2Bitmap);
		ImageView treeLight2Iv = (ImageView)act.findViewById(__("treelight12"));
		this.mImageViewList.add(treeLight2Iv);
		treeLight2Iv.setImageBitmap(Util.setBitmapSize(act, treeLight2Bitmap, 285, 366));
		Util.setPosition(act, treeLight2Iv, -125, 470);
		
		ImageView treeLight22Iv = (ImageView)act.findViewById(__("treelight22"));
		this.mImageViewList.add(treeLight22Iv);
		treeLight22Iv.setImageBitmap(Util.setBitmapSize(act, treeLight2Bitmap, 285, 366));
		Util.setPosition(act, treeLight22Iv, 480, 470);

		// 駅弁を作りに行くボタン
		Bitmap makeBtnBmp = BitmapFactory.decodeResource(res, _drawable("btn_ekibenmakes"));
		this.mBitmapList.put(_drawable("btn_ekibenmakes"), makeBtnBmp);
		
		ImageView makeIv = (ImageView)act.findViewById(__("make_button"));
		makeIv.setImageBitmap(makeBtnBmp);
		this.mImageViewList.add(makeIv);
		Util.setImageSize(act, makeIv, 350, 80);
		Util.setPosition(act, makeIv, 145, 680);
		
		////////////////////////////////////
		// 各種ビューのセットアップ
		////////////////////////////////////
		// コントローラのセットアップ
		this.mController = new ShopTopViewController();
		// The controller is built after all views are positioned, then slots are drawn and the
		// sale timer started.
		this.mController.setup(act, parent, this);
		
		// Needs mMaxProduct and mActivity, both set earlier in this method.
		this.setupEkiben();
		
		this.setupTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws slots in case stored products changed while the screen was paused.
		this.setupEkiben();

		try {
			if (mBgm != null) {
				// A prepare failure is ignored and start is still attempted.
				try { mBgm.prepare(); } catch (Exception e) { }
				mBgm.start();
			}
		} catch (Exception e) { }

		// Pairs with releaseTimer in onPause so sale checks stop while the screen is paused.
		this.setupTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			if (mBgm != null) {
				mBgm.pause();
			}
		} catch (Exception e) { }

		this.releaseTimer();
	}

	@Override
	public void destroy() {
		// mDestroyed makes a second call a no-op; the controller, timer and music are released
		// before the base class cleanup.
		if (!mDestroyed) {
			if (this.mController != null) {
				this.mController.destroy();
				this.mController = null;
			}
			this.releaseTimer();

			try {
				if (mBgm != null) {
					mBgm.reset();
					mBgm.release();
					mBgm = null;
				}
			} catch (Exception e) { }

			super.destroy();
		}
	}

	/**
	 * Redraws every active slot from stored preferences: -1 means an empty slot and clears its
	 * image. Otherwise the last three decimal digits pick the drawable ekiben_<id>, so a stored
	 * value ending in 012 loads ekiben_12.
	 */
	public void setupEkiben() {
		for (int i = 0; i < mMaxProduct; i++) {
			// 販売中の商品情報を取得
			long productInfo = PrefDAO.getSalingProduct(mActivity, i);
			int ekibenId = Util.getId(mActivity, "ekiben_" + String.valueOf(i + 1), "id");
			ImageView ekibenIv = (ImageView)mActivity.findViewById(ekibenId);
			if (productInfo == -1) {
				ekibenIv.setImageDrawable(null);
			} else {
				String productId = String.valueOf(productInfo % 1000);
				
				// 商品を取得
				int drawableId = Util.getDrawableId(mActivity, "ekiben_" + productId);
				
				// Product bitmaps are cached by drawable id in mBitmapList, so each product is
				// decoded once however many slots show it.
				Bitmap bmp = mBitmapList.get(drawableId, null);
				if (bmp == null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// Decoded at a quarter of each dimension with ALPHA_8, one byte per pixel, to
					// keep up to 27 slot images small.
					opt.inSampleSize = 4;
					opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
					bmp = BitmapFactory.decodeResource(mActivity.getResources(),
							drawableId,
							opt);
					this.mBitmapList.put(drawableId, bmp);
				}
				ekibenIv.setImageBitmap(bmp);
			}
		}
	}
	
	/**
	 * Reads the stored money, formats it with Util.toMoneyFormat and appends 円; called after each
	 * sale and after each coin animation ends.
	 */
	public void setupMoney() {
		TextView t = (TextView)mActivity.findViewById(__("money_label"));
		int money = PrefDAO.getMoney(mActivity);
		String formattedMoney = Util.toMoneyFormat(money);
		t.setText(formattedMoney + "円");
	}

	/**
	 * First run 1500 ms after scheduling, then every 1500 ms. TimerTask runs on the Timer's own
	 * thread, so it only posts onTick to mHandler instead of touching views.
	 */
	private void setupTimer() {
		this.mTimer = new Timer();
		
		this.mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onTick();
					}
				});
			}
		}, 1500, 1500);
	}

	/**
	 * cancel stops further runs and purge drops cancelled tasks; the field is nulled so a second
	 * call does nothing.
	 */
	private void releaseTimer() {
		if (this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer.purge();
			this.mTimer = null;
		}
	}
	
	/**
	 * Checks the flags, then posts once more and rechecks them inside the runnable, because a
	 * pause or destroy can happen between the two posts.
	 */
	private void onTick() {
		if (!isPause && !mDestroyed) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isPause || mDestroyed) {
						return;
					}
					
					checkSaleTime();
				}
			});
		}
	}
	
	private void checkSaleTime() {
		// Nothing happens on a tick when no slot is due, not even a redraw.
		List<Integer> idList = getSalableList();
		if (idList.size() != 0) {
			// 3つを超える場合はランダムに3つまで減らす
			while (idList.size() > 3) {
				// Removes random entries until at most three remain, so no more than three items
				// can sell per tick.
				int index = new Random().nextInt(idList.size());
				idList.remove(index);
			}
			
			boolean sold = false;
			for (int i = 0; i < idList.size(); i++) {
				// nextInt(10) returns 0..9, so the check passes for 8 of the 10 values, giving
				// each candidate an 80% chance to sell.
				if (new Random().nextInt(10) <= 7) {
					int id = idList.get(i);
					//フォーマット： 1[pos2][ekibenId2]
					int pos = (id % 10000) / 100;
					int ekibenId = id % 100;
					sold = true;

					int money = PrefDAO.getMoney(mActivity);
					
					ProductCSV productCSV = ProductCSV.getInstance(mActivity);
					ProductCSV._Product ekiben = productCSV.get(ekibenId);
					// The sale price from the product table is added to the stored money before
					// the coin is shown.
					PrefDAO.setMoney(mActivity, money + ekiben.getPrice());
					
							ImageView coin = new ImageView(mActivity);
							Bitmap coinBm = this.mBitmapList.get(_drawable("icon_money"));
							// Tag combines the current time with the loop index so coins created
							// in the same tick stay distinct when the end callback looks them up.
							final String tag = "coin" + String.valueOf(new Date().getTime()) + String.valueOf(i);
							coin.setImageBitmap(coinBm);
							coin.setTag(tag);
							mContainer.addView(coin);
							Util.setImageSize(mActivity, coin, 79, 34);
							
							// 売れた駅弁のいる場所を取得
							String imageName = "ekiben_" + String.valueOf(pos+1);
							// Slot index pos is stored as -1, emptying it; the view name uses
							// pos+1 because views are numbered from 1.
							PrefDAO.setSalingProduct(mActivity, pos, -1);
							Rect slotRect = mPosList.get(imageName);
							int posx, posy;
							if (slotRect != null) {
								// Centres the 79-wide coin on the slot with -39 and rests its
								// 34-high bottom on the slot bottom; a slot missing from mPosList
								// puts the coin at 0,0.
								posx = slotRect.left + (slotRect.width() >> 1) - 39;
								posy = slotRect.bottom - 34;
							} else {
								posx = 0;
								posy = 0;
							}
							Util.setPosition(mActivity, coin, posx, posy);
							
							// Moves the coin 20 units downward over 800 ms.
							Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
									Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 20.0f);
							anim.setDuration(800);
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation a) {
								}
								@Override
								public void onAnimationRepeat(Animation a) {
								}
								@Override
								public void onAnimationEnd(Animation a) {
									// Removal is posted rather than done inside the animation
									// callback. The coin is found again by its tag and the money
									// label refreshed, and any exception is swallowed.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												if (mContainer != null) {
													ImageView iv = (ImageView)mContainer.findViewWithTag(tag);
													if (iv != null) {
														iv.setImageDrawable(null);
														mContainer.removeView(iv);
													}
												}
												setupMoney();
											} catch (Exception e) { }
										}
									});
								}
							});
							
							coin.startAnimation(anim);
				}
			}
			if (sold) {
				// The sold sound plays once per tick, however many items sold.
				Sound.ekibenSold.start();
			}

			// Runs even when nothing sold this tick, since candidates were found.
			this.setupEkiben();
			this.setupMoney();
		}
	}
	
	/**
	 * Collects slots whose product has been on display longer than EKIBEN_SOLD_TIME seconds. The
	 * stored value divided by 1000 is the sale start in milliseconds, compared with the current
	 * time.
	 */
	private List<Integer> getSalableList() {
		long now = new Date().getTime();
		
		long soldTime = mActivity.getResources().getInteger(_integer("EKIBEN_SOLD_TIME"));
		List<Integer> idList = new ArrayList<Integer>();
		
		for (int i = 0; i < mMaxProduct; i++) {
			// 販売中の商品情報を取得
			long productInfo = PrefDAO.getSalingProduct(mActivity, i);
			if (productInfo != -1) {
				long saleStartTime = productInfo / 1000;
				// soldTime is a long, so 1000 * soldTime is computed in long arithmetic.
				if (now - saleStartTime > (1000 * soldTime)) {
					int ekibenId = (int)(productInfo %100);
					// Packs the slot and product into one int as 1, two digits of slot and two of
					// product: slot 4 with product 12 gives 10412. Both must stay below 100 for
					// checkSaleTime to decode them.
					idList.add(10000 + (i * 100) + ekibenId);
				}
			}
		}
		
		return idList;
	}
}
