// Stand-in for the SmileyRating view (com.github.sujithkanna:smileyrating), which is not served
// here: only the members the app calls. Five plain titled choices in a row; a tap or setRating
// selects one and tells the listener.
package com.hsalf.smileyrating;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows five tappable text choices in a horizontal row, TERRIBLE to GREAT in enum order; a tap or
 * setRating stores the type, shades only that choice light gray (none for NONE) and notifies any
 * listener.
 */
public class SmileyRating extends LinearLayout {

    public enum Type {
        TERRIBLE, BAD, OKAY, GOOD, GREAT, NONE
    }

    public interface OnSmileySelectedListener {
        void onSmileySelected(Type type);
    }

    private final TextView[] choices = new TextView[5];
    private Type selectedSmiley = Type.NONE;
    private OnSmileySelectedListener listener;

    public SmileyRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < choices.length; i++) {
            Type type = Type.values()[i];
            TextView choice = new TextView(context);
            choice.setText(type.name());
            choice.setGravity(Gravity.CENTER);
            choice.setPadding(8, 24, 8, 24);
            choice.setOnClickListener(v -> setRating(type, true));
            choices[i] = choice;
            addView(choice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setTitle(Type type, String title) {
        if (type != Type.NONE) {
            choices[type.ordinal()].setText(title);
        }
    }

    public void setRating(Type type, boolean animate) {
        selectedSmiley = type;
        for (int i = 0; i < choices.length; i++) {
            choices[i].setBackgroundColor(i == type.ordinal() ? Color.LTGRAY : Color.TRANSPARENT);
        }
        if (listener != null) {
            listener.onSmileySelected(type);
        }
    }

    public Type getSelectedSmiley() {
        return selectedSmiley;
    }

    public void setSmileySelectedListener(OnSmileySelectedListener listener) {
        this.listener = listener;
    }
}
