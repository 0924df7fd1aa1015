package com.selnovo.game;

import static com.selnovo.game.ShopTopViewTest.ctx;
import static com.selnovo.game.ShopTopViewTest.onSale;
import static com.selnovo.game.ShopTopViewTest.runUntil;
import static com.selnovo.game.ShopTopViewTest.shows;
import static com.selnovo.game.ShopTopViewTest.view;

import android.widget.TextView;

import com.selnovo.game.db.PrefDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn test -Dtest=ShopLauncher
 * Puts three products on sale a minute ago, opens the shop screen, runs it for 15 s in real
 * time and prints what it shows each time that changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopLauncher {
	private String last = "";

	@Test
	public void run() throws Exception {
		for (int slot = 0; slot < 3; slot++) {
			PrefDAO.setSalingProduct(ctx(), slot, onSale(60000, slot + 1));
		}
		MainActivity act = ShopTopViewTest.open().get();
		runUntil(() -> {
			int slots = 0, ads = 0;
			for (int i = 1; i <= 27; i++) {
				slots += shows(act, "ekiben_" + i) ? 1 : 0;
				ads += i <= 5 && shows(act, "ad_icon_" + i) ? 1 : 0;
			}
			String screen = "money: " + ((TextView)view(act, "money_label")).getText()
					+ ", slots showing a product: " + slots + ", ad icons shown: " + ads + " of 5";
			if (!screen.equals(last)) {
				System.out.println(screen);
				last = screen;
			}
			return false;
		}, 15000);
	}
}
