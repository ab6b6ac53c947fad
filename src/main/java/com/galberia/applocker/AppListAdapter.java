package com.galberia.applocker;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.applocker.constants.IntentActions;
import com.galberia.applocker.pro.R;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows app rows (AppLockInfo, view type 0) and ad rows (NativeExpressAdView, type 1) in one list.
 * Each app row has a lock toggle and a custom-settings button.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Object> items;
    HashMap<String,AppLockInfo> lockedApps;
    boolean clicksEnabled = false;
    Context context;
    private Picasso picasso;
    public AppListAdapter(List<Object> items,Context context) {
        // The list is copied so that setItems edits only the adapter's list. The caller's list
        // stays whole, and the fragment relies on that when it filters again from the full list.
        this.items = new ArrayList<>(items);
        this.context = context;
        lockedApps = AppLockDatabase.getInstance(context).getAllApps();
        // getAllApps may return null. An empty map keeps the later containsKey and get calls
        // valid.
        if (lockedApps == null) {
            lockedApps = new HashMap<>();
        }

        Picasso.Builder builder = new Picasso.Builder(context);
        // The extra request handler lets Picasso load the URIs built by
        // AppIconRequestHandler.buildAppIconUri.
        builder.addRequestHandler(new AppIconRequestHandler(context));
        picasso = builder.build();
    }

    /** Stops the icon loader's threads once the list shows another adapter or closes. */
    public void shutdown() {
        picasso.shutdown();
    }

    /** Re-populate the app lock cache from the database. */
    public void reloadLockedApps() {
        lockedApps = AppLockDatabase.getInstance(context).getAllApps();
        if (lockedApps == null) {
            lockedApps = new HashMap<>();
        }
    }

    /**
     * Removes the item that currently is at position index from the data set.
     *
     * @param index Index of the item to remove. Value must be between 0 and getItemCount() - 1.
     * @return The item that was removed from the data set.
     */
    public Object removeItemAt(int index) {
        Object item = items.remove(index);
        notifyItemRemoved(index); // notify item removed
        return item;
    }

    /**
     * Adds the specified item at the specified position in the data set.
     *
     * @param index Index at which the item will be added. May be in the range 0 - getItemCount().
     * @param item The item to add at the specified position.
     */
    public void addItemAt(int index, Object item) {
        items.add(index, item);
        notifyItemInserted(index); // notify item added
    }

    /**
     * Moves an item from <code>fromPosition</code> to <code>toPosition</code>.
     *
     * @param fromPosition Index indicating the position of the item before it was moved.
     *                     Must be in the range 0 - getItemCount() - 1.
     * @param toPosition Index indicating the position of the item after it was moved.
     *                   Must be in the range 0 - getItemCount() - 1.
     */
    public void moveItem(int fromPosition, int toPosition) {
        Object item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition); // notify item moved
    }

    /**
     * Changes the data set used by this adapter.
     *
     * @param newItems Must not be null.
     */
    public void setItems(List<Object> newItems) {
        // The order of these steps matters. Removing first leaves items a subset of newItems, so
        // additions can go straight to their target index and the last pass only has to move
        // elements.
        removeAbsentItems(newItems);
        addNewItems(newItems);
        reorderItems(newItems);
    }

    /**
     * Updates the list by removing items that no longer exist in the new list.
     */
    private void removeAbsentItems(List<Object> newItems) {
        // Walks backwards so that a removal never shifts an index still to be visited.
        for (int oldIndex = items.size() - 1; oldIndex >= 0; --oldIndex) {
            Object oldItem = items.get(oldIndex);
            if (! newItems.contains(oldItem)) {
                removeItemAt(oldIndex);
            }
        }
    }

    /**
     * Updates the list by adding items that are not found in the dataset.
     * Doesn't set the correct order of the items.
     */
    private void addNewItems(List<Object> newItems) {
        for (int newIndex = 0, numNewItems = newItems.size(); newIndex < numNewItems; ++newIndex) {
            Object newItem = newItems.get(newIndex);
            // Relies on newItems holding no duplicates. Every earlier element of newItems is then
            // already in items, so newIndex never exceeds items.size(). A repeated element is
            // added only once, which can push a later index past the end.
            if (! items.contains(newItem)) {
                addItemAt(newIndex, newItem);
            }
        }
    }

    /**
     * Updates the list by reordering the items in the same order
     * they are show in the new list.
     */
    private void reorderItems(List<Object> newItems) {
        // After the first two steps, items holds the same elements as newItems, so only moves
        // remain. An element that is not found is skipped.
        for (int newIndex = newItems.size() - 1; newIndex >= 0; --newIndex) {
            Object newItem = newItems.get(newIndex);
            int curIndex = items.indexOf(newItem);
            if (curIndex >= 0 && curIndex != newIndex) {
                moveItem(curIndex, newIndex);
            }
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                final AppLockInfo info = (AppLockInfo) items.get(position);
                final AppViewHolder appViewHolder = (AppViewHolder) holder;

                appViewHolder.appNameView.setText(info.appName);
                picasso.load(AppIconRequestHandler.buildAppIconUri(info.packageName))
                        .error(R.mipmap.ic_launcher)
                        .into(appViewHolder.appIconView);

                // This flag is shared by all rows. Clicks do nothing while it is false, and it is
                // false only from here to the end of this app-row bind.
                clicksEnabled = false;
                appViewHolder.lockToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(clicksEnabled) {
                            ImageButton button = (ImageButton) v;
                            //If adding
                            if(AppLockDatabase.getInstance(context).getApp(info.packageName)==null){
                                AppLockDatabase.getInstance(context).insertApp(info.packageName);
                                lockedApps.put(info.packageName, info);
                                // The custom button works only for locked apps. A fresh lock shows
                                // the plain custom icon; custom_enabled appears only for a stored
                                // customEnabled of 1 on a later bind.
                                appViewHolder.customButton.setEnabled(true);
                                appViewHolder.customButton.setImageResource(R.drawable.custom);
                                bindCustomButton(appViewHolder.customButton, info);
                                button.setImageResource(R.drawable.locked);
                                com.facebook.appevents.AppEventsLogger.newLogger(context).logEvent(IntentActions.lockAppAction);
                            }
                            //If removing
                            else {
                                AppLockDatabase.getInstance(context).deleteApp(info.packageName);
                                lockedApps.remove(info.packageName);
                                appViewHolder.customButton.setImageResource(R.drawable.custom_disabled);
                                appViewHolder.customButton.setEnabled(false);
                                button.setImageResource(R.drawable.unlocked);
                                com.facebook.appevents.AppEventsLogger.newLogger(context).logEvent(IntentActions.unlockAppAction);
                            }
                        }
                    }
                });

                // Restores the row from the cache, because a recycled holder still shows the
                // previous app's icons and enabled state.
                if(lockedApps.containsKey(info.packageName)){
                    appViewHolder.lockToggle.setImageResource(R.drawable.locked);
                    appViewHolder.customButton.setEnabled(true);
                    if(lockedApps.get(info.packageName).customEnabled==1){
                        appViewHolder.customButton.setImageResource(R.drawable.custom_enabled);
                    }
                    else {
                        appViewHolder.customButton.setImageResource(R.drawable.custom);
                    }
                    bindCustomButton(appViewHolder.customButton, info);
                }
                else {
                    appViewHolder.lockToggle.setImageResource(R.drawable.unlocked);
                    appViewHolder.customButton.setEnabled(false);
                    appViewHolder.customButton.setImageResource(R.drawable.custom_disabled);
                }
                clicksEnabled = true;
                break;
            // Any item that is not an AppLockInfo is treated as a NativeExpressAdView, matching
            // getItemViewType.
            default:
                final AdViewHolder adHolder = (AdViewHolder) holder;
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                ViewGroup adCardView = (ViewGroup) adHolder.itemView;
                // A recycled holder may still contain a previously bound ad view.
                if (adCardView.getChildCount() > 0) {
                    adCardView.removeAllViews();
                }
                // The same ad view objects sit in several lists and can end up bound to another
                // card. addView throws if the child still has a parent, so the ad is detached
                // first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                // Add the Native Express ad to the native express ad view.
                adCardView.addView(adView);
        }


    }

    void bindCustomButton(ImageButton button, final AppLockInfo info){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,CustomActivity.class);
                // This flag lets startActivity work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("app",info);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // This must stay in step with onCreateViewHolder and onBindViewHolder: 0 gets an app card,
        // anything else gets the ad container.
        if (items.get(position) instanceof AppLockInfo) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 0:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.applist_item_cardview2, parent, false);
                holder = new AppViewHolder(itemView);
                break;
            default:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_express_ad_container, parent, false);
                holder = new AdViewHolder(v);
                break;
        }
        return holder;
    }
    public class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View v) {
            super(v);
        }
    }
    public class AppViewHolder extends RecyclerView.ViewHolder{
        TextView appNameView;
        ImageView appIconView;
        ImageButton lockToggle;
        ImageButton customButton;
        public AppViewHolder(View itemView) {
            super(itemView);
            appNameView =(TextView) itemView.findViewById(R.id.TV_appName);
            appIconView =(ImageView) itemView.findViewById(R.id.IV_appIcon);
            lockToggle=(ImageButton) itemView.findViewById(R.id.SW_isLocked);
            customButton=(ImageButton) itemView.findViewById(R.id.btn_custom);

        }
    }
}
