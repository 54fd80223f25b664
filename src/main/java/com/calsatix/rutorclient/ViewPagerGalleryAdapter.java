/*
 * Supplies one fragment page per image string in the list, creating each through
 * Page_gallery_fragment.newInstance. The page count is the list size, and the list is kept by
 * reference.
 */
package com.calsatix.rutorclient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerGalleryAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> imageList;

    public ViewPagerGalleryAdapter(FragmentManager fm, ArrayList<String> imageList) {
        super(fm);
        this.imageList = imageList;
    }

    @Override
    public Fragment getItem(int position) {
        return Page_gallery_fragment.newInstance(imageList.get(position));
    }

    @Override
    public int getCount() {
        return imageList.size();
    }
}
