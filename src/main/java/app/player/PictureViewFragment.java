/*
 * Full-screen swipeable picture viewer. Arguments read in onCreate pick the list, either
 * MEDIA_LIST or a single MEDIA, and the starting page; onViewCreated hands them to a SliderAdapter
 * on the pager, and PicturePageChangeListener keeps currentMedia and the position current as pages
 * change. A toolbar offers share and set-as actions on currentMedia. SystemUiToggleListener hides
 * or shows the system bars on each tap, and the decor view listener set in onResume makes the
 * toolbar follow the navigation bar. onDestroyView undoes the window flags, system UI flags and
 * orientation that the fragment changed.
 */
package app.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.view.menu.MenuBuilder;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.widgets.CustomPhotoViewViewPager;

import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.gallery.SliderAdapter;
import app.listener.FragmentNavigator;
import app.listener.Refreshable;
import app.model.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureViewFragment extends Fragment {
  public FragmentActivity getLifecycleActivity() {
    return getActivity();
  }

  public List<DownloadItem> mediaList;
  public CustomPhotoViewViewPager viewPager;
  public Toolbar toolbar;
  public Window window;
  public int currentPosition;
  public SliderAdapter adapter;
  /**
   * Read and flipped by SystemUiToggleListener; true means the next tap hides the system bars.
   */
  public boolean barsVisible = true;
  /**
   * Set when the navigation bar is reported hidden.
   */
  public boolean barsHidden;
  public View decorView;

  /**
   * The item that share and set-as act on, updated on each page selection.
   */
  public DownloadItem currentMedia;

  /**
   * Created in onAttach; onCreate reads the theme from it, so onAttach must run first.
   */
  public PrefsStore settings;
  public PowerManager powerManager;

  /**
   * Page to open on; set from CURRENT_POSITION, from page selections and from showMedia.
   */
  public int initialPosition = 0;

  public PictureViewFragment() {}

  @Override
  @SuppressLint("RestrictedApi")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_picture_view, container, false);
    viewPager = view.findViewById(R.id.viewpager);

    toolbar = view.findViewById(R.id.picture_toolbar);
    // inflateMenu fills the toolbar's own menu, which is separate from the options menu that
    // onCreateOptionsMenu clears.
    toolbar.setVisibility(View.VISIBLE);
    toolbar.inflateMenu(R.menu.share);

    toolbar.setNavigationIcon(R.drawable.arrow_white_back);
    toolbar.setTitle(null);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(getLifecycleActivity() != null) {
          getLifecycleActivity().onBackPressed();
        }
      }
    });

    // Support showing icons in overflow menu
    Menu menu = toolbar.getMenu();
    // The support MenuBuilder hides overflow icons by default; the call is guarded because it is a
    // restricted API.
    if (menu instanceof MenuBuilder) {
      MenuBuilder menuBuilder = (MenuBuilder) menu;
      try {
        menuBuilder.setOptionalIconsVisible(true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Share returns true (handled); set-as and any other item return false.
        switch (item.getItemId()) {
          case R.id.share:

            if(getLifecycleActivity() != null) {
              ((Refreshable)getLifecycleActivity()).refresh();
            }
            // With no page selected yet, currentMedia is still the item set in onCreate.
            shareVideo(currentMedia);
            return true;
          case R.id.set_as:

            setWallpaper(currentMedia);


            if(getLifecycleActivity() != null) {
              ((Refreshable)getLifecycleActivity()).refresh();
            }

            return false;

          default:
            break;
        }
        return false;
      }
    });


    //This shift the toolbar view to respect the status bar on Kitkat above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
      int statusBarHeight = 0;
      try {
        // The status bar height is looked up by its framework resource name; when it is missing or
        // the lookup throws, the margin stays 0 and the toolbar sits at the very top.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
          statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
      } catch (Exception e) {
        // ignore this exception, we will be fine with statusbarHeight = 0
      }
      //add the status bar height margin to the toolbar
      layoutParams.setMargins(0, statusBarHeight, 0, 0);
      toolbar.setLayoutParams(layoutParams);
    }

    // FLAG_LAYOUT_NO_LIMITS lets content draw under the system bars; onDestroyView clears it
    // again.
    if(getLifecycleActivity() != null) {
      window = getLifecycleActivity().getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    return view;
  }

  private void shareVideo(DownloadItem media) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType(MediaUtils.isVideo(media) ? "video/*" : "image/*");
    String shareText = getResources().getString(R.string.share_text);
    String storeLink = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + " \n " + storeLink);
    shareIntent.putExtra(Intent.EXTRA_STREAM, media.uri);

    // A path without a dot (a content uri's) gives an empty extension. Only an exact,
    // case-sensitive ".jpg" gets the image title. ".jpeg", ".png" or ".JPG" get the video title.
    String path = new File(media.uri.getPath()).getAbsolutePath();
    String extension = MediaUtils.getFileExtension(new File(path));
    Resources resources = getResources();
    int titleRes;
    switch (extension) {
      case ".jpg":
        titleRes = R.string.share_image_via;
        break;
      default:
        titleRes = R.string.share_video_via;
        break;
    }
    String chooserTitle = resources.getString(titleRes) + "?";

    // Lets file URIs be handed to other apps
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    if (getLifecycleActivity() != null) {
      // The chooser result comes back to the activity, not this fragment, under request code 1024.
      getLifecycleActivity().startActivityForResult(Intent.createChooser(shareIntent, chooserTitle), 1024);
    }
  }

  private void setWallpaper(DownloadItem media) {
    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
    intent.setDataAndType(media.uri, "image/*");
    intent.putExtra("jpg", "image/*");
    // Lets file URIs be handed to other apps
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    if (getLifecycleActivity() != null) {
      // The result comes back to the activity under request code 2311.
      getLifecycleActivity().startActivityForResult(
          Intent.createChooser(intent, getResources().getString(R.string.set_as)), 2311);
    }
  }

  @Override
  public void onDestroyView() {

    if (decorView != null) {
      // Reset to LAYOUT_STABLE alone, dropping the full-screen and hide-navigation flags that
      // SystemUiToggleListener may have set.
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    if (window != null) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

      // The pager lets go of the adapter before the adapter is destroyed, so the pager never works
      // with a destroyed adapter.
      if(adapter != null) {
        viewPager.setAdapter(null);
        viewPager = null;
        adapter.destroy();
      }

    if (decorView != null) {
      decorView.setOnSystemUiVisibilityChangeListener(null);
      decorView = (null);
    }

    if(getLifecycleActivity() != null) {
      // Back to portrait, undoing the FULL_SENSOR request made in onResume.
      getLifecycleActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final List<DownloadItem> pages = mediaList;
    final int currentPosition = initialPosition;
    // mediaList must already be set by onCreate or showMedia; a null list throws here.
    int nPages = pages.size();


    // Any adapter from an earlier view is detached and destroyed before a new one is made, so only
    // one live adapter exists.
    if (viewPager != null && viewPager.getAdapter() != null) {
      viewPager.setAdapter(null);
    }

    // Recycle old instance
    if (adapter != null) {
      adapter.destroy();
    }

    adapter = new SliderAdapter(pages);

    viewPager.setAdapter(adapter);
    viewPager.setOnPageChangeListener(new PicturePageChangeListener(this, pages));

    // Opens at initialPosition; for a list of 4 with CURRENT_POSITION 2 the pager starts on the
    // third page.
    viewPager.setCurrentItem(currentPosition);

    // The tap listener is added after the adapter is on the pager and reaches the window through
    // the fragment, which onCreateView and onResume set.
    adapter.setListener(new SystemUiToggleListener(this));
  }

  /**
   * Shows this one item in place of the pages shown so far (MediaActivity opens a second picture
   * in the viewer it already shows).
   */
  public void showMedia(DownloadItem media) {
    mediaList = new ArrayList<>();
    mediaList.add(media);
    currentMedia = media;
    initialPosition = 0;
    // Before onCreateView the pager does not exist yet; then only the list is replaced, and
    // onViewCreated builds the adapter from it later.
    if (viewPager != null) {
      if (adapter != null) {
        adapter.destroy();
      }
      adapter = new SliderAdapter(mediaList);
      viewPager.setAdapter(adapter);
      // A new page listener is needed because the old one still indexes the replaced list.
      viewPager.setOnPageChangeListener(new PicturePageChangeListener(this, mediaList));
      viewPager.setCurrentItem(0);
      adapter.setListener(new SystemUiToggleListener(this));
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept so onCreate can check power save mode when choosing the status bar style.
    PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    powerManager = pw;

    settings = new PrefsStore(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Bundle b = getArguments();

    if (b != null) {
      // Status bar style comes from the theme setting: DAY always toggles to the light status bar,
      // SYSTEM_DEFAULT does so on Android 10+ only when dark mode is off, and on Lollipop to
      // Android 9 only when power save mode is off. Any other value leaves it alone.
      if (b.containsKey("MEDIA_LIST")) {
        mediaList = b.getParcelableArrayList("MEDIA_LIST");

        String appThemePref = settings.getAppTheme();

          if (appThemePref.equalsIgnoreCase("SYSTEM_DEFAULT")) {
            if (MediaUtils.isAndroid10OrLater()) {
              if (!MediaUtils.isDarkMode(getContext())) {
                MediaUtils.toggleLightStatusBar(getLifecycleActivity());
              }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              PowerManager pw = powerManager;
              if(pw != null) {
                if (!pw.isPowerSaveMode()) {
                  MediaUtils.toggleLightStatusBar(getLifecycleActivity());
                }
              }
            }
          } else if (appThemePref.equalsIgnoreCase("DAY")) {
            MediaUtils.toggleLightStatusBar(getLifecycleActivity());
          }
      }
      // Without a MEDIA_LIST the single MEDIA item becomes a one-item list.
      if (mediaList == null) {
        List<DownloadItem> singleItem = new ArrayList<>();
        singleItem.add((DownloadItem)b.getParcelable("MEDIA"));
        mediaList = singleItem;
        currentMedia = singleItem.get(0);
      }

      if (mediaList != null) {
        int size = mediaList.size();
      }

      // The first page shows when no CURRENT_POSITION is given, and no page selection fires for it.
      if (!mediaList.isEmpty()) {
        currentMedia = mediaList.get(0);
      }

      // A position at or past the end falls back to 0; for a 3-item list, 5 gives 0 and 2 stays 2.
      // A negative position passes this check and makes get throw.
      if (b.containsKey("CURRENT_POSITION")) {
        int pos = b.getInt("CURRENT_POSITION");
        int listSize = mediaList.size();
        initialPosition = (pos < listSize) ? pos : 0;
        try {
          currentMedia = mediaList.get(initialPosition);
        } catch (Exception ex) {
          //Thrown when the position is outside the media list
          if (mediaList.size() == 0) {
            if(getLifecycleActivity() != null) {
              ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
            }
          }
        }
      }

      if (b.containsKey("PICTURE_SLIDER_FRAGMENT_EXTENSION")) {
        String ext = b.getString("PICTURE_SLIDER_FRAGMENT_EXTENSION");
      }

      if (b.containsKey("PICTURE_SLIDER_FRAGMENT_TITLE")) {
        String title = b.getString("PICTURE_SLIDER_FRAGMENT_TITLE");
      }

      boolean save = b.getBoolean("SHOW_SAVE", false);
      boolean showShare = b.getBoolean("SHOW_BOTTOMSHEET", false);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing removes any activity menu items while this viewer is shown; its actions live on its
    // own toolbar instead.
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    // toolbar comes from onCreateView, so this relies on the view existing when the mode changes.
    if(isInPictureInPictureMode) {
      toolbar.setVisibility(View.GONE);
    } else {
      toolbar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if(getLifecycleActivity() != null) {
      window = getLifecycleActivity().getWindow();
      // Rotation follows the sensor while the viewer is shown; onDestroyView locks it back to
      // portrait.
      getLifecycleActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    // window is set either here or in onCreateView; if neither set it, this line throws.
    decorView = window.getDecorView();

    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // The toolbar follows the visibility of the navigation bar
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
          toolbar.setVisibility(View.VISIBLE);
        }
        else {
          barsHidden = true;
          toolbar.setVisibility(View.GONE);
        }
      }
    });
  }
}
