/*
 * Builds the downloads screen: it inflates the layout, fills a TabPagerAdapter with two child
 * fragments and their titles, and ties the tab strip to the pager.
 */
package app.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import corps.ai.funimatedownloader.R;

import app.gallery.TabPagerAdapter;

/**
 * The downloads screen: a Videos tab (TikTokFragment) and a Pictures tab (PictureFragment).
 */
public class DownloadContainerFragment extends Fragment {
    public TabPagerAdapter adapter;
    public ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_container, container, false);
        // The child fragment manager makes the tab fragments belong to this fragment, so their
        // lifecycle follows it rather than the activity.
        adapter = new TabPagerAdapter(getChildFragmentManager());
        // Fragments and titles sit in two parallel lists, so each add to one must be matched by an
        // add to the other at the same index.
        adapter.fragments.add(new TikTokFragment());
        adapter.titles.add(getString(R.string.videos));
        adapter.fragments.add(new PictureFragment());
        adapter.titles.add(getString(R.string.pictures));
        viewPager = view.findViewById(R.id.download_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        return view;
    }
}
