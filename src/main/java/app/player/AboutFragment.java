/*
 * Shows the about screen. onCreateView inflates the layout, fills in the version line and wires
 * the toolbar. onViewCreated then attaches the disclaimer and privacy click handlers to the views
 * that onCreateView stored, and sets their underlined, upper-cased labels. The disclaimer opens a
 * dialog that only its OK button closes, and the privacy entry opens a web address in an external
 * viewer.
 */
package app.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.app.AlertDialog;

import app.extractor.MediaUtils;

import corps.ai.funimatedownloader.R;

import java.util.Locale;

public class AboutFragment extends Fragment {

    /**
     * Returns getActivity(), which is null while the fragment is not attached, so every caller in
     * this class checks for null first.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public TextView disclaimerView;

    public Toolbar toolbar;

    public void onDisclaimerClick(View view) {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // With cancelable set to false, back presses and taps outside the dialog do not close
            // it, so only the OK button dismisses it.
            builder.setCancelable(false);
            builder.setView(R.layout.disclaimer);
            builder.setPositiveButton(getString(R.string.okay), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    public TextView privacyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.about,container,false);
        TextView verson = view.findViewById(R.id.version);
        // Puts the version label before the fixed version name and build number, e.g. a label of
        // "Version" gives "Version 1.8.4 (27)".
        verson.setText(String.format(Locale.getDefault(),"%s %s (%s)",getString(R.string.version),"1.8.4",27));
        privacyView = view.findViewById(R.id.privacy);
        disclaimerView = view.findViewById(R.id.disclaimer);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.check);
        // Any menu item triggers this, not only one with a specific id. Returning false reports
        // the click as unhandled, and the app's package name has already been passed to
        // MediaUtils.openPlayStore by then.
        toolbar.setOnMenuItemClickListener(menuItem ->{
            if (getContext() != null) {
                MediaUtils.openPlayStore(getContext(),getContext().getPackageName());
            }
            return false;
        });
        toolbar.setNavigationOnClickListener(view1 -> {
            if (getLifecycleActivity() != null) {
                getLifecycleActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so disclaimerView and privacyView are already assigned, and
        // attaching the listeners here depends on that order.
        disclaimerView.setOnClickListener(this::onDisclaimerClick);
        privacyView.setOnClickListener((v) -> {
            Uri uri = Uri.parse("https://policies.example/privacy/app");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The first attempt opens the link in a separate document task that is kept out of the
            // history stack. If no activity accepts it, a plain ACTION_VIEW intent is tried once
            // more.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                Intent fallbackintent = new Intent(Intent.ACTION_VIEW,
                        uri);
                try {
                    startActivity(fallbackintent);
                } catch (ActivityNotFoundException noViewer) {
                    // No app on the device can view the link: the tap does nothing.
                }
            }
        });
        disclaimerView.setText(MediaUtils.underlineText(getString(R.string.disclaimer).toUpperCase()));
        privacyView.setText(MediaUtils.underlineText(getString(R.string.privacy_policy).toUpperCase()));
    }
}
