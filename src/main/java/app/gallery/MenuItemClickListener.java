/*
 * Handles a choice from a picture row's popup menu, reaching the row and the adapter through the
 * MenuRunnable and ItemClickListener that opened the menu. Share, set-as and delete return true,
 * and any other entry returns false. Each action runs in a try block, so a failed call or a
 * context that lacks the needed interface is only logged.
 */
package app.gallery;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import corps.ai.funimatedownloader.R;

import app.listener.Refreshable;
import app.listener.FragmentNavigator;


/**
 * Maps picture menu entries to actions: share goes to onShareItem, set-as to onSetAsItem, and
 * delete to onDeleteItem.
 */
public class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MenuRunnable menuRunnable;

    public MenuItemClickListener(MenuRunnable runnable) {
        this.menuRunnable = runnable;
    }

    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if(itemId != R.id.item_share) {
            // Starts as handled and drops to 0 only for an entry that is none of the three.
            byte handled = 1;
            if(itemId != R.id.item_set_as) {
                if(itemId == R.id.item_delete) {

                    try {
                        this.menuRunnable.clickListener.adapter.actions.onDeleteItem(this.menuRunnable.clickListener.item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    handled = 0;
                }
            } else {
                try {
                    this.menuRunnable.clickListener.adapter.actions.onSetAsItem(this.menuRunnable.clickListener.item);
                    ((Refreshable)this.menuRunnable.clickListener.adapter.context).refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return handled != 0;
        } else {
            try {
                this.menuRunnable.clickListener.adapter.actions.onShareItem(this.menuRunnable.clickListener.item);
                // After sharing, the back stack is popped only for a non-null context, but the
                // refresh cast runs either way. A null or non-Refreshable context ends in the
                // catch, and true is still returned.
                if(this.menuRunnable.clickListener.adapter.context != null) {
                    ((FragmentNavigator)this.menuRunnable.clickListener.adapter.context).popBackStack();
                }

                ((Refreshable)this.menuRunnable.clickListener.adapter.context).refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }
}
