/*
 * Shows one intruder photo in a zoomable view, taking the file path from the fragment's arguments
 * and requesting the image at the display's pixel size.
 */
package com.galberia.applocker.intruders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.applocker.pro.R;
import com.github.chrisbanes.photoview.PhotoView;

public class IntruderPhotoFragment extends Fragment {
    /**
     * The path is stored in the arguments bundle, which the framework keeps when it recreates the
     * fragment, so instances should be built through this method.
     */
    public static IntruderPhotoFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        IntruderPhotoFragment instance = new IntruderPhotoFragment();
        instance.setArguments(args);
        return instance;
    }

    public IntruderPhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.zoomable_img_view, container, false);
        String path = getArguments().getString("path");

        PhotoView photoView = view.findViewById(R.id.photoview);
        int[] size = getScreenSize();
        GlideUtils.with(getActivity()).load(path).override(size[0], size[1]).into(photoView);
        return view;
    }

    /**
     * Returns the default display's size in pixels as {width, height}; it needs an attached
     * activity.
     */
    int[] getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
