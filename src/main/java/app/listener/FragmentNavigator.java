/*
 * Host contract for fragment navigation: replace, show by tag, pop, clear and back presses.
 */
package app.listener;

import androidx.fragment.app.Fragment;

public interface FragmentNavigator {
    void replaceFragment(Fragment fragment, boolean isSubFragment);
    void showFragment(Fragment fragment, String tag);
    void onBackPressed2();
    void popBackStack();
    void clearFragments();


}
