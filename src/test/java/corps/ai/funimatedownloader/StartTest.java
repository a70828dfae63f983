/*
 * Checks the start of the app: the manifest makes Funimate the application, MainActivity comes up
 * with the downloads screen, that screen has two tabs (Videos, then Pictures), and the
 * empty-picture view is visible. describe() then walks the visible view tree and prints one
 * indented line per view. Run alone, this test therefore gives a text picture of the main screen.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Funimate from the manifest, then MainActivity with the downloads screen. Run alone
 * (README's start command) it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsBothTabsAndTheEmptyPicture() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Funimate);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the posted fragment transactions, so the tabs and the empty view exist
        // before they are looked up.
        ShadowLooper.idleMainLooper();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab order matters: index 0 must be Videos and index 1 Pictures.
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.videos), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.pictures), tabs.getTabAt(1).getText().toString());
        View empty = activity.findViewById(R.id.no_picture);
        assertEquals(View.VISIBLE, empty.getVisibility());

        StringBuilder screen = new StringBuilder("Main screen:\n");
        describe(activity.getWindow().getDecorView(), "  ", screen);
        System.out.println(screen);
    }

    /**
     * Pre-order walk with two more spaces of indent per level. A view that is INVISIBLE or GONE is
     * skipped together with all of its children. Each line holds the simple class name, then
     * #entry-name when the view has an id, then its text in quotes and any hint, as in: TabLayout
     * #tabs.
     */
    static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint=\"" + ((TextView) view).getHint() + "\"" : "";
        String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append(hint).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
