/*
 * Brings up the download container fragment in the activity's home container, keyed by the tag
 * DOWNLOAD_CONTAINER_FRAGMENT. If a DownloadContainerFragment is already registered under that
 * tag, it is revealed through activity.showFragment only when it is both hidden and added;
 * otherwise nothing changes. If none is found, a new one is added and pushed on the back stack.
 */
package app.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;

import app.player.DownloadContainerFragment;

public class ShowDownloadFragmentTask implements Runnable {
    public final MainActivity activity;

    public ShowDownloadFragmentTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Fragment downloadFragment = activity.fragmentManager.findFragmentByTag("DOWNLOAD_CONTAINER_FRAGMENT");
        // findFragmentByTag gives null when nothing has the tag, and instanceof is false for null,
        // so the first run always takes the else branch.
        if (downloadFragment instanceof DownloadContainerFragment) {
            if (downloadFragment.isHidden() && downloadFragment.isAdded()) {
                activity.showFragment(downloadFragment);
            }
        } else {
            // One instance serves both transactions, so the fallback adds the same fragment object
            // as the failed first attempt.
            DownloadContainerFragment fragment = new DownloadContainerFragment();
            try {
                FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
                transaction.add(R.id.home_container, fragment, "DOWNLOAD_CONTAINER_FRAGMENT");
                // The back-stack entry is named after the tag, so popping it removes this add.
                transaction.addToBackStack("DOWNLOAD_CONTAINER_FRAGMENT");
                transaction.commit();
            } catch (Exception e) {
                // commit fails once state is saved; retry allowing state loss
                FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
                transaction.add(R.id.home_container, fragment, "DOWNLOAD_CONTAINER_FRAGMENT");
                transaction.addToBackStack("DOWNLOAD_CONTAINER_FRAGMENT");
                transaction.commitAllowingStateLoss();
            }
        }

    }
}
