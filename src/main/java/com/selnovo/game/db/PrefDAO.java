/*
 * Keeps the saved game state in one private SharedPreferences file: the money total, one long per
 * sale slot and an ownership flag per zakka id. Each setter uses commit, which writes before
 * returning, so the next getter call sees the value. An unwritten key reads as 0 money, -1 for a
 * slot (empty) or false for a zakka.
 */
package com.selnovo.game.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存データ
 * A slot's value is saleStartMillis * 1000 + productId, or -1 for an empty slot.
 */
public class PrefDAO {
	private static final String PREF_NAME = "game";
	private static final String KEY_MONEY = "money";
	/**
	 * The slot number is appended to this prefix, so slot 4 is stored under "saling_product_4".
	 */
	private static final String KEY_SALING_PRODUCT = "saling_product_";
	private static final String KEY_ZAKKA = "zakka_";

	private static SharedPreferences pref(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static int getMoney(Context ctx) {
		return pref(ctx).getInt(KEY_MONEY, 0);
	}

	public static void setMoney(Context ctx, int money) {
		pref(ctx).edit().putInt(KEY_MONEY, money).commit();
	}

	public static long getSalingProduct(Context ctx, int slot) {
		// The -1 default makes a slot that was never written read as empty.
		return pref(ctx).getLong(KEY_SALING_PRODUCT + slot, -1);
	}

	public static void setSalingProduct(Context ctx, int slot, long productInfo) {
		pref(ctx).edit().putLong(KEY_SALING_PRODUCT + slot, productInfo).commit();
	}

	public static boolean hasZakka(Context ctx, int zakkaId) {
		return pref(ctx).getBoolean(KEY_ZAKKA + zakkaId, false);
	}
}
