/*
 * Wraps Google Play Billing, through IabHelper2, for one registered non-consumable no-ads product.
 * It loads localized prices, runs the purchase flow, checks each returned purchase's RSA signature
 * twice, and then consumes or acknowledges it. init creates the helper, and its setup callback
 * starts getInfo. The inventory result flows through onQueryInventoryFinished2 into
 * processAllPurchases, and the native side is then told through Mahjong3.cppPricesLoaded on the GL
 * thread. doBuy posts doBuyInternal to the UI thread; the purchase result takes the same
 * processAllPurchases path and ends in onConsumeMultiFinished2. Shared static state (the Instance
 * singleton, skuList whose positions are the indices native code passes in, and the price caches
 * guarded by lockObject) is read from the UI, GL and calling threads.
 */
package com.galsatix.mahjong3;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galsatix.mahjong3.utils.Base64;
import com.galsatix.mahjong3.utils.IabHelper2;
import com.galsatix.mahjong3.utils.IabResult;
import com.galsatix.mahjong3.utils.Inventory;
import com.galsatix.mahjong3.utils.Security;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper
{
	/**
	 * Passed as the request code to both launch flows in doBuyInternal.
	 */
	static final int	RC_REQUEST = 10001; // some arbitrary number to associate with purchase dialog
	private final static boolean TEST = false;
	private static final String TAG = "MV_Billing";

	/**
	 * Base64 key handed to IabHelper2 and parsed again by Security.generatePublicKey in
	 * processAllPurchases for verify1 and verify2.
	 */
	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjDMqDZ8I71MNYo9tn8AhuMUqdB3Q4eS3dxhq1weiAEcNYHay/BjdFlaxw9PMf9uG/qFV2BJEzznvaGxg0Y9AjGoXVZMFCAq1dWzeGnr4skUBRMz7dUDPhSzwsWIsDMhtl5zP1zUvcUwPD36w35K7h1JcadH5Rzx10mLcSq9DtLBUnVd4Ek4DWXuJ8PbFz2PLb/2s3ZUDOgrZytbRX9cjKBrhMqM5eePxMx7jN+WszdkAMPTj8rpfgQkSZp6BNuQSTcXZqSaWZESTU7INdpkazzvjHCnrm0gOZNI7sSfLPnL+LI2bUrMWc5RYeacdLhu/DB39VxacFb74HzLl0ZQ0eQIDAQAB";
	/**
	 * Both verify1 and verify2 build their Signature with this algorithm, so a purchase signature
	 * must be RSA over SHA-1 for either check to pass.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";


	/**
	 * The one product registered in init; processAllPurchases and onConsumeMultiFinished2 also
	 * compare against it to set noAdsStatus and to run the reset path.
	 */
	private static final String SKU_M3_NO_ADS 		= "com.galsatix.mahjong3.google.vip.purchase";
    private static final String SKU_M3_SUB_1 = "";

	public static final String[] SKU_SUBS = new String[]{};
	public static final String[] SKU_INAPP = new String[]{SKU_M3_NO_ADS};


	/**
	 * Overwritten by each purchase that processAllPurchases or onConsumeMultiFinished2 handles,
	 * and read by logEvent, so an event reports whichever purchase was handled last.
	 */
	public static String LastOrderId;
	public static String LastSku;


	/**
	 * Created in init and nulled by dispose; isInit, onResume and handleActivityResult treat null
	 * as not ready.
	 */
	private IabHelper2 		mHelper;
	private Activity 		activity;
	/**
	 * Set only when setup succeeds and never cleared; restore and doBuyInternal do nothing useful
	 * until it is true.
	 */
	private boolean			billingSetuped;
	/**
	 * Passed to both purchase launch flows in doBuyInternal.
	 */
	private String 			developerPayload = "kdlf'sfswgdsdg12`eadawd";
	
	/**
	 * Singleton used by the static entry points: assigned in init, cleared in dispose, and created
	 * lazily by doBuy when it is null.
	 */
	private static BillingHelper Instance = null;

	//sku, тип(инапп или подписка), дефолтная цена
	static class BuyInfo
	{
		public String sku;
		/**
		 * When true, processAllPurchases consumes the purchase, and cppBuyResult is called only
		 * after consumption succeeds, in onConsumeMultiFinished2.
		 */
		public boolean consume;
		/**
		 * Only returned by getDefaultPrice; displayed prices come from the store details instead.
		 */
		public double defaultPrice;
		/**
		 * Selects launchSubscriptionPurchaseFlow in doBuyInternal and the subscription branch in
		 * processAllPurchases, which acknowledges rather than consumes.
		 */
		public boolean subscription;
		
		/**
		 * Form for one-time products; subscription stays false.
		 */
		BuyInfo(String sku, boolean consume, double defaultPrice)
		{
			this.sku = sku;
			this.consume = consume;
			this.defaultPrice = defaultPrice;
			this.subscription = false;
		}
		BuyInfo(String sku, boolean consume, double defaultPrice, boolean subscription)
		{
			this.sku = sku;
			this.consume = consume;
			this.defaultPrice = defaultPrice;
			this.subscription = subscription;
		}
	}


	/**
	 * Positions in this list are the integer indices exchanged with native code through getPrices,
	 * doBuy and getIndex. init clears and refills it, so with its single entry index 0 is
	 * SKU_M3_NO_ADS.
	 */
	private static List<BuyInfo>  		skuList  = new ArrayList<BuyInfo>();
	/**
	 * Maps an sku to its formatted price and is refilled by each successful inventory query. An
	 * sku whose formatted price came back empty is never stored, so getPrices returns an empty
	 * string for it.
	 */
	private static Map<String, String>  skuPrices  = new HashMap<>();
	/**
	 * Maps an sku to the last ProductDetails seen. getCurrency, getPriceMicros and TrackPurchase
	 * read it under lockObject; doBuyInternal reads it directly.
	 */
	private static Map <String, ProductDetails>  productDetails  = new HashMap<>();

	/**
	 * Setup handshake: init's callback notifies it on success or failure, and doBuy waits on it
	 * for at most 10 seconds after creating the helper itself.
	 */
	private final static Object myMonitorObject = new Object();
	/**
	 * Guards skuPrices and productDetails while onQueryInventoryFinished2 refills them and the
	 * getters read them from other threads.
	 */
	private static Object lockObject = new Object();

    /**
     * Stored by doBuyInternal and passed unchanged to every cppBuyResult call. Purchases found
     * later by an inventory refresh therefore carry the value from the last buy, or 0 if none
     * happened.
     */
    private int number;

	/**
	 * Starts at 0 and becomes 1 after a verified, native-accepted subscription for SKU_M3_SUB_1;
	 * init resets it to 0.
	 */
	static int subscriptionStatus = 0;
	/**
	 * Set to 1 after a verified, native-accepted SKU_M3_NO_ADS purchase; nothing in this class
	 * sets it back to 0, resetNoAdsPurchase included.
	 */
	static int noAdsStatus = 0;

	/**
	 * Set by resetNoAdsPurchase; while it is true, a purchased SKU_M3_NO_ADS is consumed instead
	 * of granted. It is cleared at the end of onConsumeMultiFinished2, or directly in
	 * processAllPurchases when nothing is left to consume or acknowledge.
	 */
	static boolean resetNoAds = false;
	
	public void init(Activity activity)
    {

        if (Mahjong3.TRACE)
            Log.i(TAG, "GoogleBillingHelper init");

        // Only the subscription flag is reset; noAdsStatus keeps its value across
        // re-initialization.
        subscriptionStatus = 0;

		// Instance is published before setup finishes, so static callers can reach this object
		// while billingSetuped is still false.
		Instance = this;
		this.activity = activity;
	   
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper2(activity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.setDebugLogging(true);
		
		// Clearing first keeps indices stable when init runs again: the list is rebuilt with
		// NO_ADS back at index 0.
		skuList.clear();
		// Non-consumable, default price 0.99, not a subscription.
		skuList.add(new BuyInfo(SKU_M3_NO_ADS, false, 0.99));

		if (Mahjong3.TRACE)
		    Log.d(TAG, "Starting setup.");
		// The callback fires once setup completes; only success sets billingSetuped and starts the
		// first inventory query.
		mHelper.initialize(new IabHelper2.OnIabInitializeFinishedListener()
		{
			@Override
			public void onIabInitializeFinished(IabResult result)
			{
                if (Mahjong3.TRACE)
                    Log.d(TAG, "Setup finished: " + result);

				if (!result.isSuccess())
				{  
					if (Mahjong3.TRACE)
					    Log.e(TAG, "Problem setting up in-app billing: " + result);
				}
				else
				{
					billingSetuped = true;

					getInfo();
				}

                // Notified on both outcomes, so a doBuy waiting for setup wakes up instead of
                // timing out; after a failure doBuyInternal then reports billingSetuped FALSE.
                synchronized (myMonitorObject)
                {
                    myMonitorObject.notify();
                }
			}
		});
	}

	/**
	 * Releases the helper and forgets the singleton. If mHelper.dispose throws, Instance is kept
	 * and the exception is only logged; a later doBuy with Instance null recreates everything.
	 */
	public static void dispose()
	{
		if (Instance != null)
		{
			try
			{
				Instance.mHelper.dispose();
				Instance.mHelper = null;

				Instance = null;
			} catch (Exception e)
			{
				if (Mahjong3.TRACE)
				    Log.e(TAG, "failed dispose", e);
			}
		}
	}

    /**
     * Refreshes inventory when the app returns. Unlike restore it does not check billingSetuped,
     * and it calls getInfo on the caller's thread.
     */
    public static void onResume()
    {
        if (Instance != null)
        {
            if (Instance.mHelper != null)
                Instance.getInfo();
        }
    }

    /**
     * Same refresh as onResume, but only after successful setup, and posted to the UI thread.
     */
    public static void restore()
    {
        if (Instance != null && Instance.billingSetuped)
        {
            Mahjong3.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Instance.getInfo();
                }
            });
        }
    }

	// получить инфо по всем покупкам
	private void getInfo()
	{
		if (Mahjong3.TRACE)
		    Log.i(TAG, "______ start getInfo()");

		// Only one IabHelper2 async operation may run at a time; a refresh requested meanwhile is
		// dropped, not queued.
		if (mHelper.isAsyncInProgress())
		{
			if (Mahjong3.TRACE)
			    Log.e(TAG, "AsyncInProgress : " + mHelper.getAsyncOperation());
			return;
		}


        // Every registered sku is queried, so one call returns both owned purchases and product
        // details.
        List<String> all_skus = new ArrayList<String>();
        for (BuyInfo info: skuList)
            all_skus.add(info.sku);

        mHelper.queryInventoryAsync(true, all_skus, new IabHelper2.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                // The result is handled on the UI thread; if no activity exists, it is discarded.
                Mahjong3 mainActivity = Mahjong3.getActivity();
                if(mainActivity!=null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onQueryInventoryFinished2(result, inv);

                            // The reconnect check runs after handling, so the next call finds a
                            // live BillingClient.
                            if (mHelper.isBillingClientConnected() == false) {
                                mHelper.reconnect();
                            }
                        }
                    });
                }
            }
        });
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	void onQueryInventoryFinished2(IabResult result, Inventory inv)
	{
		if (Mahjong3.TRACE)
		    Log.i(TAG, "______ end getInfo() = " + result.getMessage());

        if (Mahjong3.TRACE)
            Log.i(TAG, "onQueryInventoryFinished2()");


        // Each early return releases the async flag itself, because processAllPurchases, which
        // normally does it, is skipped.
        if (inv == null)
        {
            if (Mahjong3.TRACE)
                Log.e(TAG, "inv == null, result = " + result.getMessage());


            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [inv == null]");
            return;
        }

        if (result == null)
        {
            if (Mahjong3.TRACE)
                Log.e(TAG, "onQueryInventoryFinished2() : result == null");


            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result == null]");
            return;
        }

		// Is it a failure?
		if (result.getResponse() != BillingResponseCode.OK)
		{
            if (Mahjong3.TRACE)
                Log.e(TAG, "onQueryInventoryFinished2() : result = " + result.getMessage());

			mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result != OK]");

			return;
		}
		
		for (Purchase p: inv.getAllPurchases())
		{
			if (Mahjong3.TRACE)
			    Log.i(TAG, "Purchase: " + p);
        }

        // Purchases are processed before prices are cached, and that call already releases the
        // async flag.
        processAllPurchases(inv.getAllPurchases());

		synchronized (lockObject)
		{
            try {
                // The loop runs over registered skus, not over returned details, so details for
                // skus outside skuList are ignored.
                int size = skuList.size();

                for (int i = 0; i < size; i++) {
                    BuyInfo info = skuList.get(i);
                    // A null here leaves that sku's cached details and price as they were.
                    ProductDetails details = inv.getProductDetails(info.sku);

                    if (details != null) {
                        productDetails.put(info.sku, details);

                        String formartted_price = getProductPrice(details);

                        // An empty string means no price could be extracted; such an sku keeps any
                        // price cached by an earlier query.
                        if (!formartted_price.isEmpty()) {
                            skuPrices.put(info.sku, formartted_price);

                            if (Mahjong3.TRACE)
                                Log.i(TAG, "Info: " + info.sku + " = " + formartted_price);
                        }

                    }

                }
            }
            catch (Exception e){
                if (Mahjong3.TRACE) {
                    Log.e(TAG, "Exception onQueryInventoryFinished2() : sku update");
                    e.printStackTrace();
                }
            }
		}

        // Native code is notified on the GL thread after every successful query, even when no
        // price was stored.
        Mahjong3.getActivity().runOnGLThread(new Runnable()
        {
            public void run()
            {
                Mahjong3.cppPricesLoaded();
            }
        });

	}

    /**
     * Returns the formatted price for display. A one-time product uses its single offer. For
     * subscriptions the offers are scanned in order: a base plan (null offer id) sets the price
     * from its first pricing phase and the scan continues, while the first offer with an id and a
     * non-empty phase list sets the price and stops. Example: offers [base plan 99, discount 1]
     * yield the discount's first phase; a base plan listed after that discount is never reached.
     * Returns an empty string for null details or when nothing is found.
     */
    public static String getProductPrice(ProductDetails details) {
        if (details == null) {
            if (Mahjong3.TRACE)
                Log.e(TAG, "getProductPrice() error, ProductDetails is NULL");
            return "";
        }

        String price = "";

        String type = details.getProductType(); // "inapp" или "subs"
        // Any product type other than SUBS is handled as a one-time product.
        boolean isSubscription = type.equals(BillingClient.ProductType.SUBS);
        String id = details.getProductId();

        if (!isSubscription) {
            // Для разовых покупок
            ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = details.getOneTimePurchaseOfferDetails();
            if (oneTimeDetails != null) {
                price = oneTimeDetails.getFormattedPrice();
            } else {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "getProductPrice() : oneTimeDetails is null, can't find price for product = " + id);
            }
        } else {
            // Для подписок
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();

            boolean found = false;
            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                for (int i = 0; i < subscriptionOfferDetails.size(); i++) {
                    ProductDetails.SubscriptionOfferDetails offer = subscriptionOfferDetails.get(i);
                    if (offer == null)
                        continue;

                    String baseId = offer.getBasePlanId();

                    if (offer.getOfferId() == null) {
                        // Вернет id null когда у вас Subscriptions (в консоле гугла) вы задали базовый период подписки. Например: 30 дней которые идут после проб. периода
                        ProductDetails.PricingPhases phases = offer.getPricingPhases();

                        if (phases != null) {
                            List<ProductDetails.PricingPhase> listphases = phases.getPricingPhaseList();

                            if (listphases != null && !listphases.isEmpty()) {

                                // Only the first phase is read; for an offer with a trial or
                                // discount that is the introductory phase, not the recurring
                                // price.
                                ProductDetails.PricingPhase pricePhase = listphases.get(0);
                                price = pricePhase.getFormattedPrice();

                                found = true;

                                if (Mahjong3.TRACE)
                                    Log.i(TAG, "getProductPrice() : " + id + ", price = " + price + " (base plan)");
                            }
                        }
                    } else {
                        // Вернет Id не null когда у вас есть предоставление скидочного периода. Например: подписка  3 раза по 0р. или 1р. и потом всегда по 30дн по 99р.
                        ProductDetails.PricingPhases phases = offer.getPricingPhases();

                        if (phases != null){
                            List<ProductDetails.PricingPhase> listphases = phases.getPricingPhaseList();

                            if(listphases != null && !listphases.isEmpty()) {

                                ProductDetails.PricingPhase pricePhase = listphases.get(0);

                                price = pricePhase.getFormattedPrice();

                                found = true;

                                if (Mahjong3.TRACE)
                                    Log.i(TAG, "getProductPrice() : " + id + ", price = " + price + " (discount offer)");

                                break;
                            }
                        }

                    }
                }
            }

            if (found) {
            } else {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "getProductPrice() : SubscriptionOfferDetails error, can't find price for product = " + id);
            }
        }

        if (Mahjong3.TRACE)
            Log.i(TAG, "getProductPrice() : " + id + ", price = " + price);
        return price;
    }

    /**
     * Uses the same offer selection as getProductPrice but returns the amount in micros, 1,000,000
     * per currency unit. Zero stands for null details or no price found, and the subscription
     * not-found log below is keyed on that zero.
     */
    public static long getProductPriceMicros(ProductDetails details) {
        if (details == null) {
            if (Mahjong3.TRACE)
                Log.e(TAG, "getProductPriceMicros() error, ProductDetails is NULL");
            return 0;
        }

        long priceMicros = 0;

        String type = details.getProductType(); // "inapp" или "subs"
        boolean isSubscription = type.equals(BillingClient.ProductType.SUBS);
        String id = details.getProductId();

        if (!isSubscription) {
            // Для разовых покупок
            ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = details.getOneTimePurchaseOfferDetails();
            if (oneTimeDetails != null) {
                priceMicros = oneTimeDetails.getPriceAmountMicros();
            } else {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "getProductPriceMicros() : oneTimeDetails is null, can't find priceMicros for product = " + id);
            }
        } else {
            // Для подписок
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();

            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                for (int i = 0; i < subscriptionOfferDetails.size(); i++) {
                    ProductDetails.SubscriptionOfferDetails offer = subscriptionOfferDetails.get(i);
                    if (offer == null)
                        continue;

                    String baseId = offer.getBasePlanId();

                    if (offer.getOfferId() == null) {
                        // Вернет id null когда у вас Subscriptions (в консоле гугла) вы задали базовый период подписки. Например: 30 дней которые идут после проб. периода
                        ProductDetails.PricingPhases phases = offer.getPricingPhases();

                        if (phases != null) {
                            List<ProductDetails.PricingPhase> listphases = phases.getPricingPhaseList();

                            if (listphases != null && !listphases.isEmpty()) {

                                ProductDetails.PricingPhase pricePhase = listphases.get(0);
                                priceMicros = pricePhase.getPriceAmountMicros();

                                if (Mahjong3.TRACE)
                                    Log.i(TAG, "getProductPriceMicros() : " + id + ", priceMicros = " + 0 + " (base plan)");
                            }
                        }
                    } else {
                        // Вернет Id не null когда у вас есть предоставление скидочного периода. Например: подписка  3 раза по 0р. или 1р. и потом всегда по 30дн по 99р.
                        ProductDetails.PricingPhases phases = offer.getPricingPhases();

                        if (phases != null){
                            List<ProductDetails.PricingPhase> listphases = phases.getPricingPhaseList();

                            if(listphases != null && !listphases.isEmpty()) {

                                ProductDetails.PricingPhase pricePhase = listphases.get(0);

                                priceMicros = pricePhase.getPriceAmountMicros();

                                if (Mahjong3.TRACE)
                                    Log.i(TAG, "getProductPriceMicros() : " + id + ", priceMicros = " + 0 + " (discount offer)");

                                break;
                            }
                        }

                    }
                }
            }

            if (priceMicros == 0) {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "getProductPriceMicros() : SubscriptionOfferDetails error, can't find priceMicros for product = " + id);
            }
        }

        if (Mahjong3.TRACE)
            Log.i(TAG, "getProductPriceMicros() : " + id + ", priceMicros = " + priceMicros);
        return priceMicros;
    }


    /**
     * Uses the same offer selection again and returns the chosen phase's ISO 4217 currency code,
     * or an empty string for null details or when nothing is found.
     */
    public static String getProductCurrency(ProductDetails details) {
        if (details == null) {
            if (Mahjong3.TRACE)
                Log.e(TAG, "getProductCurrency() error, ProductDetails is NULL");
            return "";
        }

        String currency = "";

        String type = details.getProductType(); // "inapp" или "subs"
        boolean isSubscription = type.equals(BillingClient.ProductType.SUBS);
        String id = details.getProductId();

        if (!isSubscription) {
            // Для разовых покупок
            ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = details.getOneTimePurchaseOfferDetails();
            if (oneTimeDetails != null) {
                currency = oneTimeDetails.getPriceCurrencyCode();
            } else {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "getProductCurrency() : oneTimeDetails is null, can't find currency for product = " + id);
            }
        } else {
            // Для подписок
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();

            boolean found = false;
            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                for (int i = 0; i < subscriptionOfferDetails.size(); i++) {
                    ProductDetails.SubscriptionOfferDetails offer = subscriptionOfferDetails.get(i);
                    if (offer == null)
                        continue;

                    String baseId = offer.getBasePlanId();

                    if (offer.getOfferId() == null) {
                        // Вернет id null когда у вас Subscriptions (в консоле гугла) вы задали базовый период подписки. Например: 30 дней которые идут после проб. периода
                        ProductDetails.PricingPhases phases = offer.getPricingPhases();

                        if (phases != null) {
                            List<ProductDetails.PricingPhase> listphases = phases.getPricingPhaseList();

                            if (listphases != null && !listphases.isEmpty()) {

                                ProductDetails.PricingPhase pricePhase = listphases.get(0);
                                currency = pricePhase.getPriceCurrencyCode();

                                found = true;
                            }
                        }
                    } else {
                        // Вернет Id не null когда у вас есть предоставление скидочного периода. Например: подписка  3 раза по 0р. или 1р. и потом всегда по 30дн по 99р.
                        ProductDetails.PricingPhases phases = offer.getPricingPhases();

                        if (phases != null){
                            List<ProductDetails.PricingPhase> listphases = phases.getPricingPhaseList();

                            if(listphases != null && !listphases.isEmpty()) {

                                ProductDetails.PricingPhase pricePhase = listphases.get(0);

                                currency = pricePhase.getPriceCurrencyCode();

                                found = true;
                                break;
                            }
                        }

                    }
                }
            }

            if (found) {
            } else {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "getProductCurrency() : SubscriptionOfferDetails error, can't find currency for product = " + id);
            }
        }

        if (Mahjong3.TRACE)
            Log.i(TAG, "getProductCurrency() : " + id + ", currency = " + currency);
        return currency;
    }


	
	/**
	 * index is not range-checked here, so a value outside skuList throws
	 * IndexOutOfBoundsException. An sku with no loaded details gives an empty string.
	 */
	public static String getCurrency(int index)
	{
		synchronized (lockObject)
		{
			ProductDetails details = productDetails.get(skuList.get(index).sku);

			if (details != null)
				return getProductCurrency(details);
			
			return "";
		}
	}
	public static String getPrices(int index)
	{
		synchronized (lockObject)
		{
            // index must be non-negative; only indices past the end are answered with an empty
            // string.
            if (index >= skuList.size())
                return "";

			String rub = skuPrices.get(skuList.get(index).sku);
			
			if (rub == null)
			{
				if (Mahjong3.TRACE)
				    Log.e(TAG, "failed find price");
						
				return "";
			}

			// Replaces the ruble sign U+20BD with the Cyrillic capital letter Er U+0420, so a
			// price such as 99 ₽ comes out with the letter. Prices in other currencies pass
			// through unchanged.
			rub = rub.replace('\u20bd', '\u0420');
			Log.i(TAG, "getPrices::" + rub);
			return rub;
		}

	}
	/**
	 * Converts micros to hundredths of the currency unit by integer division by 10,000: 990,000
	 * gives 99, and 995,000 also gives 99. Returns -1 when no details are loaded and 0 when
	 * details exist but no price was found. The index is not range-checked.
	 */
	public static long getPriceMicros(int index)
	{
		synchronized (lockObject)
		{
			ProductDetails details = productDetails.get(skuList.get(index).sku);

			if (details != null)
				return getProductPriceMicros(details)/10_000;

			return -1;
		}

	}

	/**
	 * Bounds-checked lookup used by doBuyInternal; returns null for any index outside the list.
	 */
	public static BuyInfo getSku(int index)
	{
		if (index < 0 || index >= skuList.size())
			return null;
			
		return skuList.get(index);
	}

	public static String getSkuString(int index)
	{
		if (index < 0 || index >= skuList.size())
			return null;

		return skuList.get(index).sku;
	}

	/**
	 * Linear search returning the first matching position, or -1 for an unregistered sku;
	 * processAllPurchases uses -1 to reject a purchase as an unknown sku.
	 */
	public static int getIndex(String sku_string)
	{
		for (int i=0; i<skuList.size(); i++)
		{
			if (skuList.get(i).sku.equals(sku_string))
				return i;
		}
		
		return -1;
	}


	/**
	 * Entry point for a purchase request. With no instance it creates and initializes one, then
	 * blocks the calling thread for up to 10 seconds waiting for the setup callback. The buy
	 * itself always runs on the UI thread, and an exception there is reported back on the GL
	 * thread through cppBuyCanceled with code 0.
	 */
	public static void doBuy(final int index, final int number)
	{
		if (Mahjong3.TRACE)
			Log.i(TAG, "GoogleBillingHelper doBuy: " + index);

        if (Instance == null)
        {
            Instance = new BillingHelper();
            Instance.init(Mahjong3.getActivity());

            synchronized (myMonitorObject)
            {
                try
                {
                    // wait returns on notify or after 10,000 ms. Either way execution continues
                    // below, and doBuyInternal rejects the buy if setup has not succeeded by then.
                    myMonitorObject.wait(10*1000);
                } catch (InterruptedException e)
                {
                    if (Mahjong3.TRACE)
                        Log.e(TAG, "wait billing setup failed", e);

                    // The cancel is reported here, but the purchase is still posted below.
                    Mahjong3.cppBuyCanceled(0,"BillingHelper doBuy() error : wait billing setup failed");
                }
            }
        }

        Mahjong3.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Instance.doBuyInternal(index, number);
                } catch (Exception e)
                {
                    if (Mahjong3.TRACE)
                        Log.e("TTF", "Failed doBuyInternal", e);

                    Mahjong3.getActivity().runOnGLThread(new Runnable()
                    {
                        public void run()
                        {
                            Mahjong3.cppBuyCanceled(0,"BillingHelper doBuy() error : Failed doBuyInternal");
                        }
                    });
                }
            }
        });
	}

    /**
     * Runs on the UI thread. Checks run in order: known index, finished setup, no other async
     * operation. The first that fails reports cancel code 0 and stops. The product details may
     * still be null if no inventory query has stored them, and are passed to IabHelper2 as they
     * are.
     */
    public void doBuyInternal(final int index, final int number)
    {

        if (Mahjong3.TRACE)
            Log.i(TAG, "GoogleBillingHelper doBuyInternal: " + index);

        // Saved before the checks so that later cppBuyResult calls, including those after an
        // inventory refresh, receive it.
        this.number = number;

        BuyInfo qi = getSku(index);
        if (qi == null)
        {
            if (Mahjong3.TRACE)
                Log.e(TAG, "failed find sku for index: " + index);

            Mahjong3.cppBuyCanceled(0,"BillingHelper doBuyInternal() error : failed find sku for index: " + index);

            return;
        }


        if(!billingSetuped)
        {
            if (Mahjong3.TRACE)
                Log.e(TAG, "!billingSetuped");
            Mahjong3.cppBuyCanceled(0,"BillingHelper doBuyInternal() error : billingSetuped FALSE");
            return;
        }

        if (mHelper.isAsyncInProgress())
        {
            if (Mahjong3.TRACE)
                Log.e(TAG, "AsyncInProgress : " + mHelper.getAsyncOperation());

            Mahjong3.cppBuyCanceled(0,"BillingHelper doBuyInternal() error : AsyncInProgress : " + mHelper.getAsyncOperation());
            return;
        }

        ProductDetails d = productDetails.get(skuList.get(index).sku);

        if (skuList.get(index).subscription)
        {

            mHelper.launchSubscriptionPurchaseFlow(Mahjong3.getActivity(), d, RC_REQUEST, mPurchaseFinishedListener, developerPayload);


        }
        else
        {
            mHelper.launchPurchaseFlow(Mahjong3.getActivity(), d, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        }
    }

    /**
     * Runs after consumeAsync finishes. The four lists go unchanged to onConsumeMultiFinished2 on
     * the UI thread, followed by the same reconnect check used after inventory queries.
     */
    IabHelper2.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper2.OnConsumeMultiFinishedListener()
    {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results, List<Purchase> purchases_sub, List<IabResult> results_sub)
        {
            if(Mahjong3.TRACE)
                Log.i(TAG,"OnConsumeMultiFinishedListener");

            Mahjong3.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onConsumeMultiFinished2(purchases, results, purchases_sub, results_sub);

                    if (mHelper.isBillingClientConnected() == false) {
                        mHelper.reconnect();
                    }

                }
            });
        }
    };

	// Listener that's called when we finish a purchase (покупка завершена)
    IabHelper2.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper2.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(final IabResult result,final List<Purchase> purchases)
        {
            if (Mahjong3.TRACE)
                Log.i(TAG, "OnIabPurchaseFinishedListener : result = " + result);

            // On the UI thread, onIabPurchaseFinished2 either reports the failure or passes the
            // purchases to processAllPurchases.
            Mahjong3.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    onIabPurchaseFinished2(result, purchases);

                    if (mHelper.isBillingClientConnected() == false) {
                        mHelper.reconnect();
                    }

                }
            });
        }
    };

    /**
     * Sorts each purchase into consume, acknowledge or rejected, recording one code per purchase.
     * A purchase counts only if both signature checks pass and its sku is registered; PENDING and
     * any other non-purchased state give ITEM_NOT_OWNED. Consumables reach cppBuyResult later, in
     * onConsumeMultiFinished2, while subscriptions and non-consumables reach it here and are
     * acknowledged afterwards. Because every inventory refresh also lands here, owned
     * non-consumables are re-reported to native code each time.
     */
    private void processAllPurchases(List<Purchase> purchases)
    {
        if(Mahjong3.TRACE)
            Log.d(TAG, "processAllPurchases() start");

        List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
        List<Purchase> purchasesToAcknowledge = new ArrayList<Purchase>();
        // One entry per purchase, or a single ERROR for a null list; summarized after the loop.
        List<Integer> codes = new ArrayList<Integer>();

        if(purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                if(purchase == null)
                {
                    if (Mahjong3.TRACE)
                        Log.d(TAG, "processAllPurchases() : purchase == null");

                    codes.add(BillingResponseCode.ERROR);
                }
                else
                {
                    if (Mahjong3.TRACE)
                        Log.d(TAG, "processAllPurchases() : purchase success");

                    LastOrderId = purchase.getOrderId();
                    // Only the first product id is used throughout, so a purchase covering several
                    // products is handled as its first one.
                    LastSku = purchase.getProducts().get(0);

                    logEvent("PurchaseProcess");

                    // The key is parsed again for each purchase and fed to both checks; if either
                    // fails, the purchase is logged as a fake buy and given code -1003.
                    PublicKey key = Security.generatePublicKey(base64EncodedPublicKey);

                    boolean isVerified1 = verify1(key, purchase.getOriginalJson(), purchase.getSignature());

                    if (Mahjong3.TRACE)
                        Log.i(TAG, "verify1=" + isVerified1);

                    boolean isVerified2 = verify2(key, purchase.getOriginalJson(), purchase.getSignature());

                    if (Mahjong3.TRACE)
                        Log.i(TAG, "verify2=" + isVerified2);


                    if(isVerified1 && isVerified2)
                    {
                        int idx1 = getIndex(purchase.getProducts().get(0));

                        if (idx1 < 0)
                        {
                            if (Mahjong3.TRACE)
                                Log.e(TAG, "Unknown sku: " + purchase.getProducts().get(0));

                            // unknown sku
                            codes.add(-1008);
                        }
                        else
                        {
                            boolean consume = skuList.get(idx1).consume;
                            boolean subscription = skuList.get(idx1).subscription;

                            if (Mahjong3.TRACE)
                            {
                                Log.i(TAG, "index=" + idx1);
                                Log.i(TAG, "sku=" + purchase.getProducts().get(0));
                                Log.i(TAG, "consume=" + consume);
                                Log.i(TAG, "subscription=" + subscription);
                            }

                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                            {
                                if (Mahjong3.TRACE)
                                    Log.e(TAG, "processAllPurchases() : PurchaseState == PENDING");

                                codes.add(BillingResponseCode.ITEM_NOT_OWNED);
                            }
                            else if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                // Negated, this test is exactly the reset case, which goes to the
                                // else branch and is consumed. Example: consume=false,
                                // subscription=false, resetNoAds=true and sku NO_ADS make every
                                // term false.
                                if (consume || subscription || !resetNoAds || !purchase.getProducts().get(0).equals(SKU_M3_NO_ADS))
                                {
                                    // Within this branch the reset case is already ruled out, so
                                    // only consume=true takes this path; the grant for it happens
                                    // after consumption, not here.
                                    if (consume || (!consume && !subscription && resetNoAds && purchase.getProducts().get(0).equals(SKU_M3_NO_ADS)))
                                    {
                                        purchasesToConsume.add(purchase);
                                        codes.add(BillingResponseCode.OK);
                                    }
                                    else if(subscription)
                                    {
                                        // A false return from native validation is recorded as
                                        // -1003; the purchase is then neither acknowledged nor
                                        // given a status flag.
                                        if(!Mahjong3.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature()))
                                        {
                                            if (Mahjong3.TRACE)
                                                Log.e(TAG, "processAllPurchases() : Subscription validation failed");

                                            // verification failed
                                            codes.add(-1003);
                                        }
                                        else
                                        {
                                            if (purchase.getProducts().get(0).equals(SKU_M3_SUB_1))
                                            {
                                                if (Mahjong3.TRACE)
                                                    Log.i(TAG, "processAllPurchases() : subscriptionStatus = 1");

                                                subscriptionStatus = 1;
                                                Mahjong3.javaSendSubscription();
                                            }

                                            // Acknowledgement is requested only once; an already
                                            // acknowledged purchase still counts as OK.
                                            if(!purchase.isAcknowledged())
                                                purchasesToAcknowledge.add(purchase);

                                            codes.add(BillingResponseCode.OK);
                                        }
                                    }
                                    else
                                    {
                                        if(!Mahjong3.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature()))
                                        {
                                            if (Mahjong3.TRACE)
                                                Log.e(TAG, "processAllPurchases() : InApp non-consume purchase validation failed");

                                            codes.add(-1003);
                                        }
                                        else
                                        {
                                            if(!purchase.isAcknowledged())
                                                purchasesToAcknowledge.add(purchase);

                                            // noAdsStatus becomes 1 only after native validation
                                            // passes.
                                            if(purchase.getProducts().get(0).equals(SKU_M3_NO_ADS))
                                            {
                                                if (Mahjong3.TRACE)
                                                    Log.i(TAG, "processAllPurchases() : noAdsStatus = 1");

                                                noAdsStatus = 1;
                                            }
                                            codes.add(BillingResponseCode.OK);
                                        }
                                    }
                                }
                                else
                                {
                                    // NO_ADS reset requested: consume the non-consumable purchase
                                    purchasesToConsume.add(purchase);
                                    codes.add(BillingResponseCode.OK);
                                }

                            }
                            else
                            {
                                // Any state other than PENDING or PURCHASED, such as
                                // UNSPECIFIED_STATE, is treated like an item that is not owned.
                                codes.add(BillingResponseCode.ITEM_NOT_OWNED);
                            }
                        }
                    }
                    else
                    {
                        logFakeBuy(false, purchase);

                        codes.add(-1003);
                    }
                }
            }
        }
        else
            codes.add(BillingResponseCode.ERROR);

        // Any OK code suppresses error reporting; otherwise the first non-OK code is reported.
        // Example: codes [-1003, ITEM_NOT_OWNED] send -1003 with Verification failed. An empty
        // purchase list leaves no codes, so nothing is reported.
        boolean isSuccess = false;
        int errorCode = BillingResponseCode.OK;

        for(int code : codes)
        {
            if(code == BillingResponseCode.OK)
            {
                isSuccess = true;
                break;
            }
            else if (errorCode == BillingResponseCode.OK)
                errorCode = code;
        }

        // report the first error only when nothing succeeded
        if(!isSuccess && errorCode != BillingResponseCode.OK)
        {
            if (errorCode == -1003)
                Mahjong3.cppBuyCanceled(errorCode, "Verification failed");
            else if (errorCode == -1008)
                Mahjong3.cppBuyCanceled(errorCode, "Unknown sku");
            else if (errorCode == BillingResponseCode.ITEM_NOT_OWNED)
                Mahjong3.cppBuyCanceled(errorCode, "Item not owned");
            else
                Mahjong3.cppBuyCanceled(errorCode, "Error");
        }

        // Released on every path through this method, before consumeAsync below is started.
        mHelper.flagEndAsyncPublic("processAllPurchases()");

        if (Mahjong3.TRACE)
            Log.d(TAG, "processAllPurchases() end");

        // With nothing to consume or acknowledge, no consume callback will arrive, so resetNoAds
        // is cleared here; otherwise onConsumeMultiFinished2 clears it.
        if(!purchasesToConsume.isEmpty() || !purchasesToAcknowledge.isEmpty())
        {
            mHelper.consumeAsync(purchasesToConsume, purchasesToAcknowledge, mConsumeMultiFinishedListener);
        }
        else
        {
            resetNoAds = false;
        }
    }

    /**
     * Each early return reports a cancel to native code and releases the async flag. Only a
     * successful result with at least one non-null purchase reaches processAllPurchases, which
     * releases the flag itself.
     */
    void onIabPurchaseFinished2(IabResult result, List<Purchase> purchases)
    {
        if(Mahjong3.TRACE)
            Log.i(TAG, "onIabPurchaseFinished2(), result = " + result);

        if (result.isFailure())
        {
            if(Mahjong3.TRACE)
                Log.e(TAG, "onIabPurchaseFinished2() : result isFailure = "+result);

            // Response 1 is BillingResponseCode.USER_CANCELED, logged as a CancelBuy event before
            // the common cancel report.
            if (result.getResponse() == 1)
            {
                Mahjong3.logEventParam("CancelBuy", "0", "0");
            }

            Mahjong3.cppBuyCanceled(result.getResponse(), result.getMessage());
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [result isFailure]");
            return;
        }

        if (purchases == null)
        {
            if(Mahjong3.TRACE)
                Log.e(TAG, "onIabPurchaseFinished2() : purchasesList == null");

            Mahjong3.cppBuyCanceled(BillingResponseCode.ERROR, "purchasesList == null");
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [list == null]");
            return;
        }

        // Stays true for an empty list or one holding only nulls.
        boolean emptyError = true;
        for(Purchase p : purchases)
        {
            if(p != null)
            {
                emptyError = false;
                break;
            }
        }
        if (emptyError)
        {
            if(Mahjong3.TRACE)
                Log.e(TAG, "onIabPurchaseFinished2() : purchases emptyError");

            Mahjong3.cppBuyCanceled(BillingResponseCode.ERROR, "purchases emptyError");
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [purchases emptyError]");
            return;
        }

        processAllPurchases(purchases);
    }

    /**
     * Pairs purchases with results by position in two groups. Successes in the first group are
     * granted here through cppBuyResult; the second is the group the log text calls subscription
     * or non-consumable. All four lists must be non-null, and a position without a result gets
     * ERROR. Each group is summarized separately by the same rule as processAllPurchases, so up to
     * two cancels can be reported.
     */
    void onConsumeMultiFinished2(List<Purchase> purchases, List<IabResult> results, List<Purchase> sub_purchases, List<IabResult> sub_results)
    {
        int purSize = purchases.size();
        int resSize = results.size();
        int purSubSize = sub_purchases.size();
        int resSubSize = sub_results.size();

        if(Mahjong3.TRACE)
            Log.i(TAG, "onConsumeMultiFinished2() start, "+purSize+", "+resSize+", "+purSubSize+", "+resSubSize);

        List<Integer> codes = new ArrayList<Integer>();

        for(int i=0; i<purSize; i++)
        {
            if(i >= resSize)//Ошибка - количество покупок и результатов потребления не совпадают
            {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "onConsumeMultiFinished2() : results size error, "+i);

                codes.add(BillingResponseCode.ERROR);
            }
            else
            {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);

                if(purchase != null)
                {
                    LastOrderId = purchase.getOrderId();
                    LastSku = purchase.getProducts().get(0);

                    if(Mahjong3.TRACE)
                    {
                        Log.i(TAG, "i="+i);
                        Log.i(TAG, "sku=" + purchase.getProducts().get(0));
                    }

                    if (result.isSuccess())
                    {
                        // A NO_ADS consumed during a reset is only confirmed as OK; cppBuyResult
                        // is not called and nothing is tracked, so nothing is granted.
                        if (resetNoAds && purchase.getProducts().get(0).equals(SKU_M3_NO_ADS))
                            codes.add(BillingResponseCode.OK);
                        else
                        {
                            // Consumable purchases are granted here. A native rejection logs
                            // FAKE_BUY_C and records -1003, while acceptance sends the analytics
                            // hit.
                            if (!Mahjong3.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature()))
                            {
                                if (Mahjong3.TRACE)
                                    Log.e(TAG, "onConsumeMultiFinished2() : validation failed");

                                logFakeBuy(true, purchase);
                                codes.add(-1003);
                            }
                            else
                            {
                                TrackPurchase(purchase);

                                codes.add(BillingResponseCode.OK);
                            }
                        }
                    }
                    else
                    {
                        if (Mahjong3.TRACE)
                            Log.e(TAG, "onConsumeMultiFinished2() : Error while consuming: " + result);

                        codes.add(result.getResponse());
                    }

                    logEvent(result.isSuccess() ? "PurchaseConsumeFinish" : "PurchaseConsumeError");
                }
                else
                {
                    if(Mahjong3.TRACE)
                        Log.e(TAG, "onConsumeMultiFinished2() : purchase == null, " + i);

                    // A null purchase is recorded as -1008, which the summary below reports as
                    // purchase == null.
                    codes.add(-1008);
                }
            }
        }

        boolean isSuccess = false;
        int errorCode = BillingResponseCode.OK;
        for(int code : codes)
        {
            if(code == BillingResponseCode.OK)
            {
                isSuccess = true;
                break;
            }
            else if (errorCode == BillingResponseCode.OK)
                errorCode = code;
        }

        if(!isSuccess && errorCode != BillingResponseCode.OK)
        {
            if (errorCode == -1003)
                Mahjong3.cppBuyCanceled(errorCode, "validation failed");
            else if (errorCode == -1008)
                Mahjong3.cppBuyCanceled(errorCode, "purchase == null");
            else
                Mahjong3.cppBuyCanceled(errorCode, "Error code " + errorCode);
        }

        // In the second group a success only yields OK; grants and status flags for these
        // purchases were already set in processAllPurchases.
        List<Integer> subCodes = new ArrayList<Integer>();

        for(int i=0; i<purSubSize; i++)
        {
            if(i >= resSubSize)
            {
                if (Mahjong3.TRACE)
                    Log.e(TAG, "onConsumeMultiFinished2() SUB : results size error, "+i);

                subCodes.add(BillingResponseCode.ERROR);
            }
            else
            {
                Purchase purchase = sub_purchases.get(i);
                IabResult result = sub_results.get(i);

                if(purchase != null)
                {
                    if(Mahjong3.TRACE)
                    {
                        Log.i(TAG, "SUB i=" + i);
                        Log.i(TAG, "SUB sku=" + purchase.getProducts().get(0));
                    }

                    if (result.isSuccess())
                    {
                        if (Mahjong3.TRACE)
                            Log.i(TAG, "onConsumeMultiFinished2() : subscriptionStatus / non-sonsumable  = 1");

                        subCodes.add(BillingResponseCode.OK);
                    }
                    else
                    {
                        if (Mahjong3.TRACE)
                            Log.e(TAG, "onConsumeMultiFinished2() : Error subscription / non-sonsumable: " + result);

                        subCodes.add(result.getResponse());
                    }
                }
                else
                {
                    if(Mahjong3.TRACE)
                        Log.e(TAG, "onConsumeMultiFinished2() SUB : purchase == null, " + i);

                    subCodes.add(-1008);
                }
            }
        }

        isSuccess = false;
        errorCode = BillingResponseCode.OK;
        for(int code : subCodes)
        {
            if(code == BillingResponseCode.OK)
            {
                isSuccess = true;
                break;
            }
            else if (errorCode == BillingResponseCode.OK)
                errorCode = code;
        }

        if(!isSuccess && errorCode != BillingResponseCode.OK)
        {
            if (errorCode == -1003)
                Mahjong3.cppBuyCanceled(errorCode, "validation failed");
            else if (errorCode == -1008)
                Mahjong3.cppBuyCanceled(errorCode, "purchase == null");
            else
                Mahjong3.cppBuyCanceled(errorCode, "Error code " + errorCode);
        }

        // Cleared after both groups, ending any reset started by resetNoAdsPurchase.
        resetNoAds = false;

        if(Mahjong3.TRACE)
            Log.d(TAG, "onConsumeMultiFinished2() end");
    }

    /**
     * FAKE_BUY marks a failed signature check and FAKE_BUY_C a native rejection after consumption;
     * the whole purchase string goes along as the parameter.
     */
    private void logFakeBuy(boolean isConsume, Purchase purchase)
    {
        Mahjong3.logEventParam(isConsume?"FAKE_BUY_C":"FAKE_BUY", purchase.getProducts().get(0), purchase.toString());
    }

	public static void logEvent(String eventName)
    {
        logEvent(eventName, null);
    }

	/**
	 * Only LastSku and LastOrderId reach Mahjong3.logEventParam. The params map, including a map
	 * supplied by the caller, which gets OrderId and Sku written into it, is used only for trace
	 * logging. Exceptions are caught and logged so that event logging cannot interrupt purchase
	 * handling.
	 */
	public static void logEvent(String eventName, Map<String, String> params)
    {
	    try
        {
	        if (params == null)
                params = new HashMap<String, String>();

            params.put("OrderId", LastOrderId);
            params.put("Sku", LastSku);

            Mahjong3.logEventParam(eventName, LastSku, LastOrderId);

            if (Mahjong3.TRACE)
            {
                Log.i(TAG, "FlurryAgent.logEvent: " + eventName);

                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    if (Mahjong3.TRACE)
                        Log.i(TAG, "param " + entry.getKey() + "=" + entry.getValue());
                }
            }
        } catch (Exception e)
        {
            if (Mahjong3.TRACE)
                Log.e(TAG, "logEvent failed", e);
        }
	}


	
    /**
     * Answers true whenever a helper exists; the request code, result code and intent do not
     * change the answer.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (Instance != null && Instance.mHelper != null)
    	{
            return true;
    	}

    	return false;
    }

    /**
     * First of two independent checks over the same data. After initVerify and update, it calls
     * the engineVerify method declared on SignatureSpi through reflection on the Signature object,
     * reaching the provider's implementation without going through Signature.verify. Any
     * exception, including a reflection or Base64 failure, yields false.
     */
    public static boolean verify1(PublicKey publicKey, String signedData, String signature)
    {
    	try
    	{
    		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
    		sig.initVerify(publicKey);
    		// getBytes uses the platform default charset, UTF-8 on Android, so the signature is
    		// checked against those bytes of the JSON.
    		sig.update(signedData.getBytes());

    		Method engineVerify = SignatureSpi.class.getDeclaredMethod("engineVerify", new Class[] { byte[].class });
    		engineVerify.setAccessible(true);
    		boolean result = (Boolean) engineVerify.invoke(sig, new Object[] { Base64.decode(signature) });
    		
    		if (!result)
    		{
    			if (Mahjong3.TRACE)
    			    Log.e(TAG, "Signature verification failed.");
    			return false;
    		}
    		
    		return true;
    	}
        catch (Exception e)
        {
        	if (Mahjong3.TRACE)
        	    Log.e(TAG, "verify1 exception", e);
            return false;
        }
    }

    /**
     * Standard Signature.verify over the same bytes; processAllPurchases accepts a purchase only
     * when this and verify1 both return true.
     */
    public static boolean verify2(PublicKey publicKey, String signedData, String signature)
    {
    	try
    	{
    		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
    		sig.initVerify(publicKey);
    		sig.update(signedData.getBytes());


    		if (!sig.verify(Base64.decode(signature)))
    		{
    			if (Mahjong3.TRACE)
    			    Log.e(TAG, "Signature verification failed.");
    			return false;
    		}
    		
    		return true;
    	}
        catch (Exception e)
        {
        	if (Mahjong3.TRACE)
        	    Log.e(TAG, "verify2 exception", e);
            return false;
        }
    }
    
    
	/**
	 * Default price of the first matching sku, or 0.0 for an unregistered sku.
	 */
	public static double getDefaultPrice(String sku)
	{
		for (BuyInfo bi: skuList)
		{
			if (bi.sku.equals(sku))
				return bi.defaultPrice;
		}
		return 0.0;
	}



    /**
     * Sends a Google Analytics enhanced-ecommerce purchase hit for one consumed purchase, with
     * quantity 1, keyed by its order id. Price is micros divided by 1,000,000, so 1,490,000
     * becomes 1.49. Without cached details the price is 0 and the currency an empty string,
     * because getProductCurrency returns that rather than throwing; the USD default survives only
     * if an exception occurs first.
     */
    public static void TrackPurchase(Purchase purchase)
    {
        Log.i(TAG, "TrackPurchase");

        String sku = purchase.getProducts().get(0);
        ProductDetails details = null;

        double price = 0;
        String priceCurrencyCode = "USD";

        synchronized (lockObject) {
            details = productDetails.get(sku);
        }

        try {
            long priceMicros = BillingHelper.getProductPriceMicros(details);
            price = (double)priceMicros / 1_000_000.0;  // 1000000 значит 1.0 для float
            priceCurrencyCode = BillingHelper.getProductCurrency(details);
        } catch (Exception e) {
            Log.e(TAG, "TrackPurchase() exception: price = " + price + ", currency = " + priceCurrencyCode + ".", e);
            price = 0;
        }

        Product product = new Product()
                .setId(sku)
                .setPrice(price)
                .setQuantity(1);

        if (details != null)
            product.setName(details.getTitle());

        ProductAction productAction = new ProductAction("purchase")
                .setTransactionId(purchase.getOrderId());

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory("Purchase")
                .setAction("Consume")
                .addProduct(product)
                .setProductAction(productAction);

        Tracker tracker = Mahjong3.getTracker();

        Map<String, String> builtEvent = event.build();
        // &cu is the Measurement Protocol currency parameter; set on the tracker, it also applies
        // to later hits sent through that tracker.
        tracker.set("&cu", priceCurrencyCode);

        Log.i(TAG, "TrackPurchase: " + builtEvent.toString());
        tracker.send(builtEvent);
    }

	public static int getSubscriptionStatus()
	{
		Log.i(TAG, "getSubscriptionStatus:" + subscriptionStatus);
		return subscriptionStatus;
	}

	public static int getNoAdsStatus()
	{
		Log.i(TAG, "getNoAdsStatus:" + noAdsStatus);
		return noAdsStatus;
	}

	/**
	 * Arms the reset and starts an inventory refresh on the UI thread; the owned NO_ADS is then
	 * consumed by processAllPurchases. If no instance exists, or the refresh is dropped because
	 * another async operation is running, the flag stays set for the next inventory result.
	 */
	public static void resetNoAdsPurchase()
	{
		Log.i(TAG, "resetNoAdsPurchase");

		resetNoAds = true;

		Mahjong3.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(Instance != null)
					Instance.getInfo();
			}
		});
	}

	/**
	 * True once init has created the helper, whether or not setup succeeded; billingSetuped is not
	 * consulted.
	 */
	public static boolean isInit()
	{
	    if ((Instance != null) && (Instance.mHelper != null))
		    return true;

	    return false;
	}
}
