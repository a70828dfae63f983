/*
 * Holds tab fragments and their titles in two parallel lists that must stay aligned by index.
 * Callers fill both lists directly.
 */
package app.gallery;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    public List<Fragment> fragments;
    public List<String> titles;

    @Override public int getItemPosition(Object object) {
        // Returns PagerAdapter.POSITION_NONE, so every page is recreated on notifyDataSetChanged.
        return -2;
    }

    @Override public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    @Override public int getCount() {
        // The count comes from titles, so titles must never outnumber fragments.
        return this.titles.size();
    }

    @Override public Fragment getItem(int position) {
        return this.fragments.get(position);
    }


    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragments = new ArrayList<>();
        this.titles = new ArrayList<>();
    }


}
