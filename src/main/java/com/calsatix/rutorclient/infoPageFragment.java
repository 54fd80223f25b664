/*
 * Supplies four tabs for the details view pager, each fragment built once from the same InfoMovie
 * with ids 1 to 4. The tab titles are indexed in the same order as the fragments.
 */
package com.calsatix.rutorclient;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class infoPageFragment extends FragmentPagerAdapter {
    private String tabTitles[] = new String[] { "Описание", "Галерея", "Комментарии","Похожие"};
    private Context context;
    private  Fragment[] childFragments;

    public infoPageFragment(FragmentManager fm, Context context,InfoMovie infoMovie) {
        super(fm);
        this.context = context;
        // Fragments are created eagerly here, and getItem returns these same instances instead of
        // building new ones.
        childFragments = new Fragment[]{
                InfoMovieFragment.newInstance(1,infoMovie),
                GalleryFragment.newInstance(2, infoMovie),
                CommentFragment.newInstance(3, infoMovie),
                SameTorrentFragment.newInstance(4, infoMovie)
        };

    }

    @Override
    public Fragment getItem(int position) {
        return childFragments[position];
    }



    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }


    // Number of Tabs
    @Override
    public int getCount() {
        return childFragments.length;
    }
}
