/*
 * Shows one image from a link in a full-page ImageView, fitted and centred. Glide loads it,
 * showing a placeholder meanwhile and an error picture if loading fails.
 */
package com.calsatix.rutorclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * One page of the gallery pager: a screenshot across the page.
 */
public class Page_gallery_fragment extends Fragment {

    /**
     * The link travels in the arguments bundle rather than a field, and the fragment manager keeps
     * that bundle when it recreates the fragment.
     */
    public static Page_gallery_fragment newInstance(String imageLink) {
        Page_gallery_fragment fragment = new Page_gallery_fragment();
        Bundle args = new Bundle();
        args.putString("imageLink", imageLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The same placeholders as the thumbnails in GalleryFragment.
        RequestOptions myOptions = new RequestOptions();
        myOptions.placeholder(R.drawable.placemark);
        myOptions.error(R.drawable.error_img);
        // Glide.with(this) ties the load to this fragment's lifecycle, so the load stops when the
        // fragment does.
        Glide.with(this)
                .setDefaultRequestOptions(myOptions)
                .load(getArguments().getString("imageLink"))
                .into(imageView);
        return imageView;
    }
}
