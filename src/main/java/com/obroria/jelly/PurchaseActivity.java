/*
 * Shows a subscription purchase screen: an auto-advancing image banner above a list of three
 * subscription plans, with a button that starts a billing flow for the chosen plan. A
 * PurchaseHelper drives the steps through listener callbacks. Once connected, it asks for details
 * of the three SKUs, and the reply fills in prices and builds the list. A successful purchase is
 * handed back to the helper, and an acknowledged purchase is sent to the backend. The backend
 * reply arrives in onAPIResponse, which stores the subscription in the session, returns RESULT_OK
 * to the caller and closes the screen.
 */
package com.obroria.jelly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.billy.android.loading.Gloading;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.PurchaseHelper;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.customcomponent.JellySlideImageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PurchaseActivity extends BaseActivity {

    public static final int REQUEST_CODE_PURCHASE_ACTIVITY = 19091;
    private ViewPager viewPager;
    private JellySlideImageIndicator imageIndicator;
    private int[] images;
    /**
     * Static, so it outlives the instance; onCreate resets it to 0 so each new screen starts the
     * banner from the first image.
     */
    private static int currentPage;
    private RecyclerView recyclerView;
    private PurchaseAdapter adapter;
    private List<Subscription> subscriptions;
    private MaterialButton btnPurchase;
    private PurchaseHelper purchaseHelper;
    private Gloading.Holder holder;
    /**
     * Main-thread handler used for the delayed loading indicator; clearing it with
     * removeCallbacksAndMessages(null) cancels a pending showLoading. The banner timer posts
     * through its own separate handler, so clearing this one does not stop the slideshow.
     */
    private Handler handler = new Handler();
    private Timer swipeTimer;
    /**
     * Passed to ProfileModel.registerPurchase and matched in onAPIResponse to recognise the
     * backend reply for a registered purchase.
     */
    private int REQUEST_CODE_REGISTER_PURCHASE = 1111;
    boolean isPurchaseQueryPending;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPage = 0;
        // Must be assigned before setupBanner, which reads its length for the indicator dots and
        // for wrapping the page cycle.
        images = new int[]{R.drawable.banner1,R.drawable.banner2,R.drawable.banner3};

        setContentView(R.layout.activity_purchase);
        setupBanner();
        recyclerView = findViewById(R.id.subscriptionsList);
        holder = Gloading.getDefault().wrap(recyclerView);

        btnPurchase = findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The adapter exists only after the SKU details arrive, so taps before then do
               // nothing.
               if(purchaseHelper!=null && adapter!=null && adapter.getSelectedSku()!=null){
                   purchaseHelper.launchBillingFLow(BillingClient.SkuType.SUBS,adapter.getSelectedSku());
               }
            }
        });
        // Each entry pairs a store SKU with a display name; price and currency stay null until
        // onSkuQueryResponse fills them. List order decides row order, and row 0 is preselected in
        // setupList.
        subscriptions = new ArrayList<Subscription>();
        subscriptions.add(new Subscription("com.obroria.jelly.subscription.trial.1week",getResources().getString(R.string.subs_1week)));
        subscriptions.add(new Subscription("com.obroria.jelly.subscription.trial.1month",getResources().getString(R.string.subs_1month)));
        subscriptions.add(new Subscription("com.obroria.jelly.subscription.trial.3month",getResources().getString(R.string.subs_3months)));
        // Created after the subscriptions list exists, because the listener's onServiceConnected
        // reads it to build the SKU query.
        purchaseHelper = new PurchaseHelper(this,getPurchaseHelperListener());

        // Loading is shown only if content has not arrived within 500 ms; setupList removes this
        // callback, so a fast SKU reply never flashes the loading view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.showLoading();
            }
        },500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(purchaseHelper!=null) purchaseHelper.endConnection();
        // Stops the banner timer so no further page changes are posted once the activity is
        // destroyed.
        swipeTimer.cancel();
    }

    private void setupBanner(){
        viewPager = (ViewPager)findViewById(R.id.bannerPager);
        imageIndicator = (JellySlideImageIndicator) findViewById(R.id.imageIndicator);
        imageIndicator.setDots(images.length);
        viewPager.setAdapter(new BannerAdapter(this, images));

        // Swiping is disabled; the banner only advances on the timer
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(imageIndicator!=null){
                    imageIndicator.setActive(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps the page index: with three images, currentPage goes 0, 1, 2, then 3 % 3 ==
                // 0 resets it to 0, so the pages cycle 0, 1, 2, 0 and so on.
                if (currentPage % images.length == 0) {
                    currentPage = 0;
                }
                Log.d(TAG, "currentPage="+currentPage);
                viewPager.setCurrentItem(currentPage, true);
                currentPage++;
            }
        };

        // Timer runs its task on a background thread, so each tick posts Update to the main-thread
        // handler before the ViewPager is touched. The first change comes after 4 seconds and then
        // repeats every 4 seconds.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 4000, 4000);
    }

    /**
     * Called from onSkuQueryResponse once prices are known. Selecting row 0 gives the purchase
     * button a SKU without a user tap, and removing handler callbacks cancels a still-pending
     * delayed showLoading before the success state is shown.
     */
    private void setupList(){
        adapter = new PurchaseAdapter(this,subscriptions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setSelectedSku(0);
        handler.removeCallbacksAndMessages(null);
        holder.showLoadSuccess();
    }

    public PurchaseHelper.PurchaseHelperListener getPurchaseHelperListener(){
        return (new PurchaseHelper.PurchaseHelperListener() {
            @Override
            public void onServiceConnected(int responseCode) {
                Log.d(TAG, "onServiceConnected: "+responseCode);
                List<String> sku = new ArrayList<>();
                // Collects the SKU strings in list order for the subscription-type details query.
                for (Subscription s : subscriptions) {
                    sku.add(s.sku);
                }
                purchaseHelper.getSkuDetails(sku, BillingClient.SkuType.SUBS);
            }

            @Override
            public void onSkuQueryResponse(List<SkuDetails> skuDetailsList) {
                // Matches each plan to its store details by SKU; a plan with no match keeps a null
                // price and currency. With three plans and three details there are at most nine
                // comparisons, fewer when break exits early.
                for (Subscription s : subscriptions) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (s.sku.equals(skuDetails.getSku())) {
                            s.price = skuDetails.getPrice();
                            s.currency = skuDetails.getPriceCurrencyCode();
                            break;
                        }
                    }
                }

                setupList();
            }

            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated: "+responseCode);
                // Only an OK response with a non-null list is processed; any other response is
                // just logged. The delayed loading view covers the wait for acknowledgement and
                // backend registration.
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    //Then show the loading for now
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.showLoading();
                        }
                    },500);
                    //Received SUCCESS as responseCode and purchases list has some value
                    Log.d(TAG, purchases.toString());
                    for (Purchase purchase : purchases) {
                        purchaseHelper.handlePurchase(purchase);
                    }
                }
            }

            @Override
            public void onAcknowledged(int responseCode,Purchase purchase) {
                // Parses the purchase's original JSON into a generic Map, marks it acknowledged
                // and registers it with the backend under REQUEST_CODE_REGISTER_PURCHASE. A parse
                // failure is only printed, so nothing is registered and onAPIResponse is not
                // reached for that purchase.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map purchaseJson = mapper.readValue(purchase.getOriginalJson(), Map.class);
                        purchaseJson.put("acknowledged", true);
                        ProfileModel profileModel = new ProfileModel();
                        profileModel.setActivity(mCurrentActivity);
                        //The purchaseJson is registered with the backend
                        profileModel.registerPurchase(REQUEST_CODE_REGISTER_PURCHASE,"subscription",purchaseJson);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onPurchaseHistoryResponse(List<Purchase> purchaseHistoryRecordList) {
            }
        });
    }



    @Override
    public void onAPIResponse(int requestCode, String response) {

        // Handles only the purchase-registration reply. On success, it deserialises the body into
        // a PurchaseModel, saves it in the session and finishes with RESULT_OK and
        // IS_SUBSCRIBED=true for the caller. If parsing fails, the activity stays open and only
        // logs. In both cases, pending loading callbacks are dropped and the content is shown.
        if(requestCode == REQUEST_CODE_REGISTER_PURCHASE) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                PurchaseModel purchase = mapper.readValue(response, PurchaseModel.class);
                SessionManager sessionManager = new SessionManager(mCurrentActivity);
                //The subscription is stored in the session so other activities can be aware of
                // the subscription state

                sessionManager.setSubscription(purchase);

                Intent returnIntent = new Intent();
                //Set the result to be successful for other activities can be aware about the user subscription state.
                returnIntent.putExtra("IS_SUBSCRIBED",true);
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            } catch (IOException e) {
                Log.e(TAG,"Error while converting response");
            }
            handler.removeCallbacksAndMessages(null);
            holder.showLoadSuccess();
        }
    }

    /**
     * Pager adapter for the banner: each page is one inflated slide showing the drawable at that
     * position, and the returned View itself serves as the page key.
     */
    class BannerAdapter extends PagerAdapter{

        private Context context;
        private int [] images;

        public BannerAdapter(Context context, int []images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner_slide,container,false);
            int target = dpToPx(220);
            ImageView imageView = (ImageView)view.findViewById(R.id.bannerImage);
            // Clears Glide's memory cache before each page load, then decodes the drawable scaled
            // to the 220 dp target in RGB_565, which uses two bytes per pixel instead of four.
            Glide.get(context).clearMemory();
            Glide.with(imageView)
                    .asDrawable()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .load(context.getResources().getDrawable(images[position]))
                    .override(target)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .into(imageView);
            container.addView(view);
            return view;
        }

        private int dpToPx(int dp){
            // 220 dp at density 2.0 gives 440 px.
            return Math.round(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page View as its key, so the key matches a view only
            // when it is that same view.
            return view.equals(object);
        }
    }

    /**
     * Plan entry shared with PurchaseAdapter, which reads name, price and currency for each row.
     */
    class Subscription{
        public String sku;
        public String name;
        public String price;
        public String currency;

        public Subscription(String sku, String name) {
            this.sku = sku;
            this.name = name;
        }
    }

}
