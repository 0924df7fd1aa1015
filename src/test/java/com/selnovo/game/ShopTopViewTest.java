/*
 * Robolectric tests that drive the shop screen through MainActivity. Each test seeds PrefDAO,
 * opens the activity, and checks saved data, views, sound and live timer threads. The static
 * helpers are shared with ShopLauncher. Waits for sales use runUntil, which lets real time pass,
 * and close tears down any activity a test left open.
 */
package com.selnovo.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnovo.game.db.PrefDAO;
import com.selnovo.game.db.Sound;
import com.selnovo.game.view.shop.ShopTopView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.myem.lib.Util;
import jp.myem.lib.view.ViewBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ShopTopViewTest {
	private ActivityController<MainActivity> controller;

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A slot's saved value for a product put on sale agoMillis ago. */
	static long onSale(long agoMillis, int productId) {
		// Example: with agoMillis 31000 and now at 1,000,000 ms, this gives 969,000 * 1000 + 2 =
		// 969,000,002. A productId must stay below 1000, or it would spill into the time part.
		return (System.currentTimeMillis() - agoMillis) * 1000 + productId;
	}

	static ActivityController<MainActivity> open() {
		// The host's media, given to Robolectric's player so that MediaPlayer.create makes one.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup drives create, start and resume, so MainActivity has already built the screen and
		// started its timer and BGM.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static <T extends View> T view(Activity act, String name) {
		return act.findViewById(Util.getId(act, name, "id"));
	}

	static boolean shows(Activity act, String name) {
		// True means a drawable is set, not that the view is visible. A view that is not an
		// ImageView fails the cast.
		return ((ImageView)view(act, name)).getDrawable() != null;
	}

	/** Runs the main looper in real time, so the sale timer ticks, until cond holds or ms pass. */
	static boolean runUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			// Runs the main-looper tasks that are due, so results posted by the timer apply before
			// cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		// Gives false on timeout, so assertFalse(runUntil(...)) checks that something did not
		// happen within ms.
		return false;
	}

	private static Object field(Object obj, Class<?> cls, String name) throws Exception {
		// getDeclaredField only sees fields of cls itself, so inherited fields need
		// ViewBase.class.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	private static boolean onSaleIn(int slot) {
		// -1 is PrefDAO's value for an empty slot.
		return PrefDAO.getSalingProduct(ctx(), slot) != -1;
	}

	/** Live timer threads, counted once a cancelled timer's thread has had time to end. */
	private static long timers() throws InterruptedException {
		Thread.sleep(200);
		// A java.util.Timer thread is named "Timer-" plus a number. Callers compare against a
		// count taken before opening, since other such threads may already exist.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
	}

	@After
	public void close() {
		// Skips activities that are already destroyed, such as those from the zakka loop or
		// destroyTearsTheScreenDown, so teardown does not run twice.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void opensWithSavedMoneyAndSlots() throws Exception {
		PrefDAO.setMoney(ctx(), 1234);
		PrefDAO.setSalingProduct(ctx(), 0, onSale(0, 1));
		PrefDAO.setSalingProduct(ctx(), 2, onSale(0, 2));
		controller = open();
		MainActivity act = controller.get();

		assertEquals("1,234円", ((TextView)view(act, "money_label")).getText().toString());
		assertTrue(shows(act, "ekiben_1"));
		// Slot 1 was never written, so its view ekiben_2 stays empty. Slot n shows in
		// ekiben_(n+1).
		assertFalse(shows(act, "ekiben_2"));
		assertTrue(shows(act, "ekiben_3"));
		MediaPlayer bgm = (MediaPlayer)field(act.mView, act.mView.getClass(), "mBgm");
		assertTrue(bgm.isPlaying() && bgm.isLooping());
	}

	@Test
	public void zakkaOpenNineEighteenOrTwentySevenSlots() throws Exception {
		PrefDAO.setSalingProduct(ctx(), 9, onSale(0, 1));
		PrefDAO.setSalingProduct(ctx(), 18, onSale(0, 2));
		// Each row is {zakka_1, zakka_2}. Slots 9 and 18 hold products but show only when their
		// zakka is owned.
		boolean[][] owned = {{false, false}, {false, true}, {true, true}};
		for (boolean[] zakka : owned) {
			ctx().getSharedPreferences("game", Context.MODE_PRIVATE).edit()
					.putBoolean("zakka_1", zakka[0]).putBoolean("zakka_2", zakka[1]).commit();
			controller = open();
			assertEquals(zakka[1], shows(controller.get(), "ekiben_10"));
			assertEquals(zakka[0], shows(controller.get(), "ekiben_19"));
			// Closes each pass so the next open builds a fresh activity.
			close();
		}
	}

	@Test
	public void sellsSalableProductWithCoinAndSound() throws Exception {
		PrefDAO.setMoney(ctx(), 100);
		PrefDAO.setSalingProduct(ctx(), 4, onSale(31000, 2));
		controller = open();
		MainActivity act = controller.get();
		// The first child of content is the FrameLayout that MainActivity set as its view.
		ViewGroup container = (ViewGroup)((ViewGroup)act.findViewById(android.R.id.content)).getChildAt(0);
		// Counts views added to and removed from that container, which is where the sale coin
		// appears.
		int[] coins = {0, 0};
		container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				coins[0]++;
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				coins[1]++;
			}
		});

		assertTrue(runUntil(() -> !onSaleIn(4), 15000));
		// 100 + 450 = 550, so selling product 2 adds 450.
		assertEquals(550, PrefDAO.getMoney(ctx()));
		assertEquals("550円", ((TextView)view(act, "money_label")).getText().toString());
		assertFalse(shows(act, "ekiben_5"));
		assertTrue(Sound.ekibenSold.isPlaying());
		// Advances the looper clock one second, so tasks delayed by up to that much run and the
		// coin is removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertArrayEquals(new int[] {1, 1}, coins);
		assertEquals(1, container.getChildCount());
	}

	@Test
	public void saleTimeSlotCountAndIsPauseHoldSalesBack() throws Exception {
		PrefDAO.setSalingProduct(ctx(), 0, onSale(0, 1));
		// A sale 31 s old is salable. Slot 0, put on sale now, must stay unsold through all the
		// waits below.
		PrefDAO.setSalingProduct(ctx(), 1, onSale(31000, 2));
		// Slot 9 lies past the nine slots that are open with no zakka owned, so it must not sell.
		PrefDAO.setSalingProduct(ctx(), 9, onSale(31000, 3));
		controller = open();
		controller.get().mView.isPause = true;
		// With isPause set, slot 1 stays unsold for 4 s.
		assertFalse(runUntil(() -> !onSaleIn(1), 4000));

		controller.get().mView.isPause = false;
		assertTrue(runUntil(() -> !onSaleIn(1), 15000));
		// Waits 3 more seconds to show that slots 0 and 9 still do not sell.
		runUntil(() -> false, 3000);
		assertTrue(onSaleIn(0) && onSaleIn(9));
	}

	@Test
	public void sellsAtMostThreeATick() throws Exception {
		for (int slot = 0; slot < 9; slot++) {
			PrefDAO.setSalingProduct(ctx(), slot, onSale(31000, 1));
		}
		controller = open();
		int[] left = {9};
		assertTrue(runUntil(() -> {
			int now = 0;
			for (int slot = 0; slot < 9; slot++) {
				now += onSaleIn(slot) ? 1 : 0;
			}
			// Between two checks at most three of the nine salable slots may sell.
			assertTrue(left[0] - now <= 3);
			left[0] = now;
			return now <= 3;
		}, 20000));
	}

	@Test
	public void stopHoldsSalesAndRestartSellsWithOneTimer() throws Exception {
		long before = timers();
		PrefDAO.setSalingProduct(ctx(), 0, onSale(31000, 1));
		controller = open();
		// Opening adds exactly one timer thread.
		assertEquals(before + 1, timers());
		MediaPlayer bgm = (MediaPlayer)field(controller.get().mView, controller.get().mView.getClass(), "mBgm");

		// MainActivity.onStop pauses the view, so the BGM stops and the timer thread ends.
		controller.pause().stop();
		assertFalse(bgm.isPlaying());
		assertFalse(runUntil(() -> !onSaleIn(0), 4000));
		assertEquals(before, timers());
		// Written while stopped; the restart must pick it up and show it in ekiben_2.
		PrefDAO.setSalingProduct(ctx(), 1, onSale(0, 2));

		controller.restart().start().resume();
		assertTrue(bgm.isPlaying() && shows(controller.get(), "ekiben_2"));
		// Resuming makes one new timer, not a second one beside an old one.
		assertEquals(before + 1, timers());
		assertTrue(runUntil(() -> !onSaleIn(0), 15000));
	}

	@Test
	public void destroyTearsTheScreenDown() throws Exception {
		long before = timers();
		PrefDAO.setSalingProduct(ctx(), 0, onSale(31000, 1));
		controller = open();
		ShopTopView view = controller.get().mView;
		controller.destroy();

		assertNull(field(view, ShopTopView.class, "mController"));
		assertNull(field(view, ShopTopView.class, "mBgm"));
		assertEquals(0, ((SparseArray<?>)field(view, ViewBase.class, "mBitmapList")).size());
		assertTrue(((List<?>)field(view, ViewBase.class, "mImageViewList")).isEmpty());
		assertTrue((Boolean)field(view, ViewBase.class, "mDestroyed"));
		// No sale happens after destroy, and the timer thread count returns to the baseline.
		assertFalse(runUntil(() -> !onSaleIn(0), 4000));
		assertEquals(before, timers());
	}

	@Test
	public void adIconsLoadFromTheAdStandIn() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", ex -> {
			// Answers each request with the file at the same path under stubs/adserver. The test
			// expects all five ad_icon views to get an image within 10 s.
			byte[] png = Files.readAllBytes(new File("stubs/adserver" + ex.getRequestURI().getPath()).toPath());
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		try {
			controller = open();
			assertTrue(runUntil(() -> {
				for (int i = 1; i <= 5; i++) {
					if (!shows(controller.get(), "ad_icon_" + i)) {
						return false;
					}
				}
				return true;
			}, 10000));
		} finally {
			// Stopping in finally frees port 8765 even when the wait fails.
			server.stop(0);
		}
	}
}
