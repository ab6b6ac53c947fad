/*
 * Lists intruder photos found in a hidden folder on external storage and lets the user view or
 * delete them. Files are read and parsed on a background thread, then sorted and bound to an
 * adapter on the main thread. A tap opens one photo in a zoomable view unless an action mode is
 * active. A long press starts that action mode, where taps toggle selection and the menu can
 * select everything or delete the chosen files. Selection is held in two places that are kept in
 * step: each item's selected flag and the list of selected positions.
 */
package com.galberia.applocker.intruders;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.applocker.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IntruderListFragment extends Fragment implements IntruderAdapter.ItemListener {
    private View rootView;
    private IntruderAdapter adapter;
    private RecyclerView recyclerView;
    private int selectedPosition = -1;
    /**
     * Adapter positions of the selected items, kept in step with each item's selected flag; the
     * delete path uses them directly as indexes into items.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Tracks the select-all menu toggle so the next press does the opposite; it is reset when the
     * action mode closes.
     */
    private boolean allSelected = false;
    private ActionMode actionMode;
    public boolean selectable = true;
    /**
     * Filled on a background thread in loadIntruders and afterwards read and changed on the main
     * thread; null until that thread runs.
     */
    private ArrayList<IntruderItem> items;

    public IntruderListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.recycler_grid_view, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        loadIntruders();
        return rootView;

    }

    private void loadIntruders() {
        new Thread() {
            public void run() {
                super.run();

                items = new ArrayList<>();


                File externalPath = Environment.getExternalStorageDirectory();
                // The folder name is a dot, the app's package name and "_intruders"; names
                // starting with a dot are treated as hidden on Android's file system.
                final File intruderDir = new File(externalPath, "." + rootView.getContext().getPackageName() + "_intruders");
                // A missing folder leaves items empty, so the adapter is still created and the
                // list shows nothing.
                if (intruderDir.exists()) {
                    File[] files = intruderDir.listFiles();
                    // listFiles can return null on an I/O error or when the path is not a
                    // directory.
                    if (files != null)
                        for (File file : files) {
                            try {
                                // File names follow "time:>:>:>app name:>:>:>lock type.jpg". For
                                // example, "1000:>:>:>Mail:>:>:>3.jpg" gives time 1000,
                                // app name Mail and lock type 3. Names without the separator are
                                // skipped.
                                if (file.getName().contains(":>:>:>")) {
                                    String[] names = file.getName().split(":>:>:>");
                                    Long time = Long.parseLong(names[0]);
                                    String appName = names[1];
                                    int lockType = Integer.parseInt(names[2].replace(".jpg", ""));
                                    IntruderItem item = new IntruderItem(appName, lockType, file.getPath(), time);
                                    items.add(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A file that has the separator but does not parse still appears
                                // as an "Error" entry with lock type 1, dated by its last-modified
                                // time. For example, "1000:>:>:>Mail.jpg" splits into only two
                                // parts, so names[2] throws and ends up here, as does a
                                // non-numeric time.
                                IntruderItem item = new IntruderItem("Error", 1, file.getPath(), file.lastModified());
                                items.add(item);
                            }
                        }
                }

                // The sort and adapter setup are posted to the main looper because views may only
                // be touched there; the order comes from IntruderItem.compareWith.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(items, new ItemComparator());
                        adapter = new IntruderAdapter(IntruderListFragment.this, getActivity(), items);
                        recyclerView.setAdapter(adapter);


                    }
                });
            }
        }.start();

    }

    @Override
    public void onItemClick(int position) {
        // Without an action mode a tap opens the photo; the host must be a ViewIntruders activity,
        // or the cast throws.
        if (actionMode == null) {
            ((ViewIntruders) getActivity()).addFragment(IntruderPhotoFragment.newInstance(
                    items.get(position).getPath()));
        } else {
            toggleSelection(position);
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press goes through toggleSelection, which also starts the action mode if none is
        // open.
        toggleSelection(position);
    }

    /**
     * Raw Comparator that casts both arguments to IntruderItem, so the sorted list must hold only
     * IntruderItem values.
     */
    private class ItemComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((IntruderItem) o1, (IntruderItem) o2);
        }

        public int compareItems(IntruderItem item, IntruderItem item2) {
            return item.compareWith(item2);
        }

    }

    /**
     * Starts the action mode on the first selection, flips the item's flag, updates
     * selectedPositions to match and shows the count as selected/total, for example "2/7".
     */
    private void toggleSelection(final int position) {
        final IntruderItem item = items.get(position);
        final AppCompatActivity act = (AppCompatActivity) getActivity();
        if (actionMode == null)
            actionMode = act.startSupportActionMode(new ActionCallback());
        if (item.isSelected()) {
            item.setSelected(false);
            // The Integer cast makes remove drop the value rather than the index: with [5, 2],
            // removing position 2 leaves [5] instead of failing on index 2.
            selectedPositions.remove((Integer) position);
        } else {
            item.setSelected(true);
            selectedPositions.add(position);
        }
        // startSupportActionMode returns null if the callback declines to create the mode, so the
        // title is set only when a mode exists.
        if (actionMode != null)
            actionMode.setTitle(selectedPositions.size() + "/" + items.size());

        // Only this row is rebound, so its selected look updates without redrawing the whole list.
        adapter.notifyItemChanged(position);
    }

    /**
     * Calls setTitle on actionMode, so it must run while an action mode is open; the title becomes
     * "0/n".
     */
    private void clearSelection() {
        this.selectedPositions.clear();
        for (IntruderItem item : items) {
            if (item != null)
                item.setSelected(false);
        }
        adapter.notifyDataSetChanged();
        adapter.setSelectable(false);
        actionMode.setTitle("0/" + items.size());

    }

    /**
     * Adds every index from 0 to size minus one. With four items, selectedPositions becomes [0, 1,
     * 2, 3] and the title reads "4/4".
     */
    private void selectAll() {
        this.selectedPositions.clear();
        int position = 0;
        for (IntruderItem item : items) {
            selectedPositions.add(position);
            if (item != null)
                item.setSelected(true);
            position++;
        }
        adapter.setSelectable(true);
        adapter.notifyDataSetChanged();
        actionMode.setTitle(selectedPositions.size() + "/" + items.size());
    }

    private class ActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.secured_files_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.select_all) {
                if (allSelected) {

                    menuItem.setTitle("");
                    menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unslct_all, null));
                    clearSelection();
                    allSelected = false;
                } else {
                    menuItem.setTitle(getString(R.string.selectAll));
                    menuItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_slect_all, null));
                    selectAll();
                    allSelected = true;

                }
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Delete from the highest position down so earlier removals do not shift later ones
                        Collections.sort(selectedPositions);
                        Collections.reverse(selectedPositions);
                        Log.i("ssslsl", selectedPositions.toString());
                        // An entry leaves the list only if its file delete succeeds, and that
                        // removal is posted to the main looper because the adapter and list back
                        // the visible rows. For example, positions [4, 2, 1] remove 4 first, so 2
                        // and 1 still point at the same items.
                        for (final int position : selectedPositions) {
                            File file = new File(items.get(position).getPath());
                            if (file.delete())
                                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.removeItem(position);
                                        items.remove(position);
                                    }
                                });
                        }


                        // Posted after the removals on the same looper, so finishing the action
                        // mode, which clears the selection, runs once they are done.
                        new Handler(getActivity().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (IntruderListFragment.this.actionMode != null)
                                    IntruderListFragment.this.actionMode.finish();
                            }
                        });
                    }
                }.run();

            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // clearSelection runs before the field is nulled, because it sets the title through
            // that field.
            clearSelection();
            allSelected = false;
            selectedPositions.clear();
            IntruderListFragment.this.actionMode = null;
            adapter.setSelectable(false);

            if (IntruderListFragment.this.actionMode != null)
                IntruderListFragment.this.actionMode.finish();
        }
    }

}
