/*
 * Lists the device's launcher apps in a RecyclerView with native ad placeholders mixed in, and
 * offers name, locked-only and full views of that list. An AsyncTask queries the package manager
 * off the main thread; on the main thread the result is sorted with locked packages first, ad
 * views are inserted every adInterval positions, and the list goes to a new AppListAdapter.
 * Filters then build new lists from the unchanged master list and pass them to the adapter's
 * setItems. Remote config values read at view creation set the ad spacing and, where ads are
 * configured, their size.
 */
package com.galberia.applocker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.galberia.applocker.pro.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppListFragment extends Fragment{

    View rootView;
    RecyclerView recyclerView;
    AppListAdapter adapter;
    /**
     * Stays null until the load task finishes, so the public filter methods do nothing before
     * then.
     */
    List<Object> items;
    PackageManager packageManager;
    AppLoadTask loadTask;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * These initial values stay in effect if reading remote config throws.
     */
    private boolean firstAdSmall = true;
    private boolean otherAdsSmall = false;
    /**
     * Ad placeholders sit at indices 0, adInterval, 2*adInterval and so on; filterApps,
     * showLockedApps and loadAdAt all depend on that spacing.
     */
    private int adInterval = 16;
    private boolean adsEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("onCreateView", "onCreateView: ");
        this.container = container;
        rootView = inflater.inflate(R.layout.applist_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        packageManager = getActivity().getPackageManager();

        // The settings are read from the config that is active now, before the fetch below. Newly
        // fetched values, once activated, only take effect the next time this view is created.
        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

            firstAdSmall = mFirebaseRemoteConfig.getBoolean("applist_is_first_native_ad_small");
            otherAdsSmall = mFirebaseRemoteConfig.getBoolean("applist_are_other_native_ads_small");
            adInterval = (int) mFirebaseRemoteConfig.getLong("applist_native_ads_interval");
            adsEnabled = mFirebaseRemoteConfig.getBoolean("applist_are_native_ads_enabled");

            fetchRemoteConfig();
        }
        catch (Exception e){}

        return rootView;
    }

    private void fetchRemoteConfig() {
        // Fetched values are cached for 1800 seconds (30 minutes); developer mode uses zero so
        // each fetch goes to the server.
        long cacheExpirationTime = 1800;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpirationTime = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpirationTime).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful() && mFirebaseRemoteConfig!=null) {
                    mFirebaseRemoteConfig.activateFetched();
                }
            }
        });

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("onViewCreated", "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);
        loadTask = new AppLoadTask();
        loadTask.execute(new String[]{""});

    }
    private void addAdPlaceholders() {
        // The bound is re-read on each pass as insertions grow the list, and <= lets a slot land
        // at the very end. With 20 apps and an interval of 16, an ad goes in at 0 (size 21), then
        // at 16 (size 22); 32 exceeds 22, so the loop ends with 15 apps between the two ads.
        for (int i = 0; i <= items.size(); i += adInterval) {
            final NativeExpressAdView adView = new NativeExpressAdView(getActivity());
            adView.clearAnimation();
            items.add(i, adView);
        }
    }
    private void configureAdSizes() {
        // Posted so the sizing and the first load run later on the main thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof NativeExpressAdView) {
                            final NativeExpressAdView adView = (NativeExpressAdView) items.get(i);
                            // Only the ad at index 0 follows firstAdSmall; every later ad follows
                            // otherAdsSmall. A width of -1 means full width.
                            if(i==0) {
                                if (firstAdSmall) {
                                    adView.setAdSize(new AdSize(-1, 80));
                                    adView.setAdUnitId("YOUR_NATIVE_SMALL_AD_UNIT_ID");
                                } else {
                                    adView.setAdSize(new AdSize(-1, 132));
                                    adView.setAdUnitId("YOUR_NATIVE_BIG_AD_UNIT_ID");
                                }
                            }
                            else{
                                if (otherAdsSmall) {
                                    adView.setAdSize(new AdSize(-1, 80));
                                    adView.setAdUnitId("YOUR_NATIVE_SMALL_AD_UNIT_ID");
                                } else {
                                    adView.setAdSize(new AdSize(-1, 132));
                                    adView.setAdUnitId("YOUR_NATIVE_BIG_AD_UNIT_ID");
                                }
                            }
                            // Stays hidden until its ad loads, so a failed ad leaves no empty gap.
                            adView.setVisibility(View.GONE);
                        }
                    }
                    loadAdAt(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("yolo", "run: Exception");
                    Crashlytics.logException(e);
                }

            }
        });
    }
    /**
     * Loads one ad at a time, moving on to position + adInterval whether the ad loads or fails.
     * The chain stops once the position passes the end of items or lands on something that is not
     * an ad view. With ads at 0 and 16 in 22 items, it loads 0, then 16, then stops at 32.
     */
    private void loadAdAt(final int position) {
        if (position < items.size()) {
            Object item = items.get(position);
            if (item instanceof NativeExpressAdView) {
                final NativeExpressAdView adView = (NativeExpressAdView) item;
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                        loadAdAt(position + adInterval);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // The previous ad failed to load. Load the next ad in the items list.
                        Log.e("MainActivity", "The previous Native Express ad failed to load. Attempting to"
                                + " load the next Native Express ad in the items list.");
                        loadAdAt(position + adInterval);
                    }
                });
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    public void filterApps(String query) {
        if(adapter == null)
            Log.d("filter", "appListAdapter: ");
        if(recyclerView == null)
            Log.d("filter", "recyclerView: ");
        if(items== null)
            Log.d("filter", "AppInfoList: ");
        if (adapter != null && recyclerView != null && items != null) {
            query = query.toLowerCase();
            List<Object> filteredItems = new ArrayList<>();

            for (Object item : items) {
                if((item instanceof AppLockInfo) && ((AppLockInfo)item).appName.toLowerCase().contains(query)) {
                    filteredItems.add(item);
                }
            }
            // Ads are put back at 0, adInterval and so on. items.get(i) is the ad at that same
            // index in the master list, because addAdPlaceholders used the same spacing. With 3
            // matches and an interval of 16, only the ad from index 0 is reinserted, giving a size
            // of 4.
            for (int i = 0; i <= filteredItems.size(); i += adInterval) {
                filteredItems.add(i, items.get(i));
            }
            // setItems works out removals, insertions and moves against the adapter's current list
            // instead of replacing it.
            adapter.setItems(filteredItems);
            recyclerView.scrollToPosition(0);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Locks may have changed while the fragment was paused, so the adapter's cached lock map
        // is reread and every row is rebound.
        if (adapter != null && recyclerView != null && items != null) {
            adapter.reloadLockedApps();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    public void showLockedApps() {
        if (adapter != null && recyclerView != null && items != null) {
            // Read fresh from the database rather than from the adapter's cache; a null result
            // leaves only the ad slots in the list.
            HashMap<String,AppLockInfo> allLockedApps =  AppLockDatabase.getInstance(getActivity().getApplicationContext()).getAllApps();

            List<Object> filteredItems = new ArrayList<>();
            for (Object item : items) {
                if((item instanceof AppLockInfo)) {
                    String packageName = ((AppLockInfo)item).packageName;
                    if(allLockedApps!=null && allLockedApps.containsKey(packageName))
                        filteredItems.add(item);
                }

            }
            for (int i = 0; i <= filteredItems.size(); i += adInterval) {
                filteredItems.add(i, items.get(i));
            }
            adapter.setItems(filteredItems);
            recyclerView.scrollToPosition(0);
        }
    }

    public void showAllApps() {
        if (adapter != null && recyclerView != null && items != null) {
            // Restores every app and ad from the master list.
            adapter.setItems(items);
            recyclerView.scrollToPosition(0);
        }
    }

    ViewGroup container;

    @Override
    public void onPause() {
        super.onPause();
        // Only the dialog is dismissed; the task itself keeps running.
        if(loadTask!=null)
            loadTask.progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask!=null){
            // Once cancelled, the task skips onPostExecute, so populateAdapter does not run on a
            // destroyed fragment.
            loadTask.cancel(true);
            loadTask.progressDialog.dismiss();
            loadTask = null;
        }
        if (adapter != null)
            adapter.shutdown();


    }

    /**
     * Loads apps on a background thread and installs the result on the main thread. The progress
     * dialog is created with the task and shown in onPreExecute.
     */
    private class AppLoadTask extends AsyncTask {
        public ProgressDialog progressDialog;
        List<Object> loadedItems;
        public AppLoadTask(){
            progressDialog = new ProgressDialog(getContext());
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return loadInstalledApps((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            populateAdapter((Boolean)result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.wait));
            progressDialog.show();
        }

        /**
         * Runs on the background thread, so it reads no fragment state that a detach clears. Each
         * launcher activity gives one entry, so a package with several launcher activities appears
         * more than once. This app itself is left out.
         */
        protected Boolean loadInstalledApps(String... path) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
            loadedItems=new ArrayList<>();
            for (int i = 0; i < pkgAppsList.size(); i++) {
                ResolveInfo resolveInfo=pkgAppsList.get(i);
                if((!resolveInfo.activityInfo.packageName.equalsIgnoreCase(rootView.getContext().getPackageName()))) {
                    AppLockInfo appInfo=new AppLockInfo();
                    appInfo.appName = resolveInfo.activityInfo.loadLabel(packageManager).toString();
                    appInfo.packageName = resolveInfo.activityInfo.packageName;
                    loadedItems.add(appInfo);
                }
            }
            return true;
        }
        protected void populateAdapter(Boolean result) {
            // The list is filled off the main thread and handed to items only here, so filters
            // never walk a list that is still being filled.
            items = loadedItems;
            // Sorting happens before the ad views are inserted, because AppComparator casts every
            // element to AppLockInfo.
            Collections.sort(items,new AppComparator(AppLockDatabase.getInstance(getActivity()).getAllApps()));
            addAdPlaceholders();
            // Ads are only configured in the free flavor.
            if ("pro".equals("free") && adsEnabled) {
                configureAdSizes();
            }

            // Each adapter builds its own image loader, so the one being replaced is shut down
            // first.
            if (adapter != null)
                adapter.shutdown();
            // The adapter copies items, so later filtering in this fragment always starts from the
            // full list.
            adapter=new AppListAdapter(items,getActivity());
            recyclerView.setAdapter(adapter);
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }
}
