/*
 * Centered rating dialog with a five-level smiley picker. Two seconds after the view appears the
 * picker animates to the top level; picking GREAT or GOOD shows a rate prompt, any other level
 * shows a feedback prompt. The action button then either opens the store page or calls the host
 * activity's onBackPressed2, and in both cases dismisses the dialog.
 */
package app.player;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.hsalf.smileyrating.SmileyRating;

import corps.ai.funimatedownloader.R;

import app.listener.FragmentNavigator;

public class RatingDialogFragment extends DialogFragment {

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public SmileyRating smileyRating;
    public TextView feedbackText;
    public Button actionButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets content; onCreateView asks
        // for it again on the same window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only the buttons close the dialog; a tap outside does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating_fragment, container, false);
        smileyRating = (SmileyRating) view.findViewById(R.id.smile_rating);
        feedbackText = (TextView)view.findViewById(R.id.feedback);
        actionButton = view.findViewById(R.id.action);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                // Set in onStart because the window has its final size only once it is shown: full
                // width, height wrapped to the content, centered with no offset.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setGravity(Gravity.CENTER);

                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

                layoutParams.x = 0;
                layoutParams.y = 0;

                dialog.getWindow().setAttributes(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        smileyRating.setTitle(SmileyRating.Type.GREAT, getString(R.string.great));
        smileyRating.setTitle(SmileyRating.Type.GOOD, getString(R.string.good));
        smileyRating.setTitle(SmileyRating.Type.OKAY, getString(R.string.okay));
        smileyRating.setTitle(SmileyRating.Type.BAD, getString(R.string.bad));
        smileyRating.setTitle(SmileyRating.Type.TERRIBLE, getString(R.string.terrible));

        // The Handler is made on the main thread that runs onViewCreated, so after 2000 ms the
        // animated selection runs there; setting it also fires the selection listener below.
        new Handler().postDelayed(() -> {
            try {
                smileyRating.setRating(SmileyRating.Type.GREAT, true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }, 2000);

        smileyRating.setSmileySelectedListener(new SmileyRating.OnSmileySelectedListener() {
            @Override
            public void onSmileySelected(SmileyRating.Type smiley) {
                try {
                    // GREAT and GOOD lead to the store prompt; OKAY, BAD and TERRIBLE lead to the
                    // feedback prompt.
                    if (smiley == SmileyRating.Type.GREAT || smiley == SmileyRating.Type.GOOD) {
                        feedbackText.setText(getString(R.string.rate_on_store));
                        actionButton.setText(getString(R.string.rate_store));
                    } else {
                        feedbackText.setText(getString(R.string.help_improve));
                        actionButton.setText(getString(R.string.okay));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts on the selection at click time; with no selection the else
                // branch runs.
                if (smileyRating.getSelectedSmiley() == SmileyRating.Type.GREAT ||
                    smileyRating.getSelectedSmiley() == SmileyRating.Type.GOOD) {
                    rateMyApp();
                } else {
                    if (getLifecycleActivity() != null) {
                        try {
                            ((FragmentNavigator) getLifecycleActivity()).onBackPressed2();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs after either branch, so the dialog closes on any button press.
                dismiss();
            }
        });
    }

    private void rateMyApp() {
        String packageName = getContext().getPackageName();
        // The market: scheme opens the installed store app on this app's package page.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goRate = new Intent(Intent.ACTION_VIEW, uri);

        // The store opens as a separate document and task and is left out of the back history, so
        // returning does not land on it.
        goRate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goRate);
        } catch (ActivityNotFoundException e) {
            // With no app for market: links, the same page is opened as a web address in whatever
            // handles http.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }
}
