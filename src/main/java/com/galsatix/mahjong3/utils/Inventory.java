/*
 * Keeps two maps keyed by product id, one of ProductDetails and one of Purchase, filled through
 * the package-private add methods and read by id. A purchase is keyed and typed by its first
 * product id only. It is classed "subs" when that id appears in BillingHelper.SKU_SUBS, and
 * "inapp" otherwise.
 */
package com.galsatix.mahjong3.utils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galsatix.mahjong3.BillingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, ProductDetails> mProductMap = new HashMap<>();
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public Inventory() {
	}

	public ProductDetails getProductDetails(String sku) {
		return mProductMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasProductDetails(String sku) {
		return mProductMap.containsKey(sku);
	}

	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
	}

	List<String> getAllOwnedSkus() {
		return new ArrayList<>(mPurchaseMap.keySet());
	}

	List<String> getAllOwnedProducts(String type) {
		List<String> result = new ArrayList<>();
		for (Purchase p : mPurchaseMap.values()) {
			// Any type string other than "subs" or "inapp" yields an empty list.
			if (getPurchaseTypeProduct(p).equals(type))
				result.add(p.getProducts().get(0));
		}
		return result;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchaseMap.values());
	}

	void addProductDetails(ProductDetails details) {
		mProductMap.put(details.getProductId(), details);
	}

	/**
	 * A later purchase with the same first product id replaces the earlier one, so the map holds
	 * at most one purchase per id.
	 */
	void addPurchaseProduct(Purchase p) {
		mPurchaseMap.put(p.getProducts().get(0), p);
	}

	public static String getPurchaseTypeProduct(Purchase p) {
		String sku = p.getProducts().get(0);
		for (String prod : BillingHelper.SKU_SUBS)
			if (sku.equals(prod)) return "subs";
		return "inapp";
	}

}
