/*
 * Loads product prices once from an asset CSV into a lazily made, synchronized singleton keyed by
 * product id, then answers lookups from memory. The whole file is read in the constructor, and an
 * I/O error there is rethrown unchecked from getInstance.
 */
package com.selnovo.game.db.csv;

import android.content.Context;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 商品マスタ (assets/product.csv: a header line, then id,price)
 */
public class ProductCSV {
	private static final String FILE_NAME = "product.csv";
	private static ProductCSV sInstance;

	private SparseArray<_Product> mProducts = new SparseArray<_Product>();

	public static synchronized ProductCSV getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new ProductCSV(ctx);
		}
		return sInstance;
	}

	private ProductCSV(Context ctx) {
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(ctx.getAssets().open(FILE_NAME), "UTF-8"));
			// Skips the header line.
			reader.readLine();
			String line;
			while ((line = reader.readLine()) != null) {
				// Each row needs at least two integer columns. Otherwise an
				// ArrayIndexOutOfBoundsException or NumberFormatException escapes getInstance, and
				// the singleton stays null. A repeated id keeps its last row.
				String[] cols = line.split(",");
				_Product product = new _Product(Integer.parseInt(cols[1].trim()));
				mProducts.put(Integer.parseInt(cols[0].trim()), product);
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives null for an id not in the file.
	 */
	public _Product get(int id) {
		return mProducts.get(id);
	}

	public static class _Product {
		private int mPrice;

		_Product(int price) {
			this.mPrice = price;
		}

		public int getPrice() {
			return mPrice;
		}
	}
}
