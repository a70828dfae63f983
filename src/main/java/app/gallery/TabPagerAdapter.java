package app.gallery;

import androidx.fragment.app.Fragment;

import c.m.a.q;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends q {
    public List<Fragment> fragments;
    public List<String> titles;

    @Override public int getItemPosition(Object object) {
        return -2;
    }

    @Override public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    /**
     * The page count follows titles, so every page needs a title added for it.
     */
    @Override public int getCount() {
        return this.titles.size();
    }


    public TabPagerAdapter(c.m.a.j_2 fragmentManager) {
        super(fragmentManager);
        this.fragments = new ArrayList<>();
        this.titles = new ArrayList<>();
    }


}
