/*
 * Shows a movie's screenshots as a swipeable pager with prev and next buttons, above a horizontal
 * strip of thumbnails. onCreate pulls the link lists out of the InfoMovie argument, onCreateView
 * fills the thumbnail strip, and onViewCreated then wires up the pager and its buttons. Every
 * button and thumbnail handler moves the same viewPagerGallery. The thumbnails are created before
 * that field is set, which works because their handlers read it only when clicked.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {
    private int mPage;
    private InfoMovie infoMovie;

    private ViewPager viewPagerGallery;
    private LinearLayout thumbLayout;
    private ArrayList<String> image_link_array;
    private ArrayList<String> image_link_array_thumb;

    public static GalleryFragment newInstance(int page, InfoMovie mv) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putSerializable("MV", mv);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
            // Both lists must be non-null before onCreateView, whose loop calls size on the
            // thumbnail list.
            image_link_array_thumb = infoMovie.getScreenShotsThumb();
            image_link_array = infoMovie.getScreenShotsList();
        }
    }

    /**
     * Gives true only for portrait; landscape and undefined orientations give false.
     */
    private boolean isPortraitOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        thumbLayout = view.findViewById(R.id.container);

        LayoutInflater inf = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Position i in the strip is wired to page i of the pager, so a tap on the third thumbnail
        // calls setCurrentItem(2).
        for (int i = 0;i<image_link_array_thumb.size();i++) {
            View itemView = inf.inflate(R.layout.item_image_gallery, null, false);

            ImageView img_thumb = itemView.findViewById(R.id.img_thumb);
            img_thumb.setOnClickListener(onChangePageClickListener(i));

            // Glide shows placemark while an image loads and error_img if the load fails.
            RequestOptions myOptions = new RequestOptions();
            myOptions.placeholder(R.drawable.placemark);
            myOptions.error(R.drawable.error_img);
            Glide
                    .with(getActivity())
                    .setDefaultRequestOptions(myOptions)
                    .load(image_link_array_thumb.get(i))
                    .into(img_thumb);

            thumbLayout.addView(itemView);
        }
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPagerGallery = view.findViewById(R.id.view_pager_gallery);

        View viewPrev = view.findViewById(R.id.btn_prev);
        View viewNext = view.findViewById(R.id.brn_next);

        viewPrev.setOnClickListener(onClickListener(0));
        viewNext.setOnClickListener(onClickListener(1));

        // The pager's pages come from image_link_array, which sets the page count the buttons
        // clamp against.
        ViewPagerGalleryAdapter galleryAdapter = new ViewPagerGalleryAdapter(getChildFragmentManager(), image_link_array);
        viewPagerGallery.setAdapter(galleryAdapter);
    }
    /**
     * Direction flag: 0 steps back, any positive value steps forward. The bounds checks stop at
     * the ends, so with five pages a next press at item 4 does nothing, and a prev press at item 0
     * does nothing.
     */
    private View.OnClickListener onClickListener(final int i)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(i>0)
                {
                    if (viewPagerGallery.getCurrentItem() < viewPagerGallery.getAdapter().getCount()-1)
                    {
                        viewPagerGallery.setCurrentItem(viewPagerGallery.getCurrentItem()+1);
                    }
                }
                else
                {
                    if (viewPagerGallery.getCurrentItem() > 0)
                    {
                        viewPagerGallery.setCurrentItem(viewPagerGallery.getCurrentItem()-1);
                    }
                }
            }
        };
    }
    /**
     * Jumps the pager straight to the thumbnail index captured when the listener was built.
     */
    private View.OnClickListener onChangePageClickListener(final int i)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPagerGallery.setCurrentItem(i);
            }
        };
    }
}
