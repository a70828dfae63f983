/*
 * RecyclerView adapter for billing SKU offers, with each row inflated from sub_item. Every row is
 * bound with the yearly title, a visible best badge and the SKU price followed by the year unit,
 * whatever the SKU is. The list starts empty and is filled through the public items field.
 * getFirstItem gives the first offer or null.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;

import corps.ai.funimatedownloader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SubscriptionAdapter extends RecyclerView.Adapter {
    public List<SkuDetails> items;
    public Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SubscriptionViewHolder holder = (SubscriptionViewHolder) viewHolder;
        SkuDetails item = this.items.get(position);
        // The row's tag carries the SKU id, so a click on the row can tell which offer it shows.
        holder.itemView.setTag(item.getSku().toString());
        item.getSku().hashCode();
        String period = this.context.getString(R.string.year);
        String title = this.context.getString(R.string.yearly);
        holder.bestBadge.setVisibility(View.VISIBLE);

        holder.title.setText(title);

        String price = item.getPrice();

        // A price of "$9.99" with a year string of "year" becomes "$9.99 / year"; %s conversions
        // are not changed by the locale.
        price = String.format(Locale.getDefault(), "%s / %s", price, period);
        holder.price.setText(price);

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public ImageView bestBadge;
        public TextView title;
        public TextView price;

        public SubscriptionViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.bestBadge = view.findViewById(R.id.best);
            this.price = view.findViewById(R.id.price);
        }
    }

    public SkuDetails getFirstItem() {
        try {
            // An empty list throws IndexOutOfBoundsException here, which is printed and turned
            // into null, so callers must check the result.
            return items.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sub_item, parent, false);
        return new SubscriptionViewHolder(view);
    }

    /**
     * The list starts empty, so getItemCount is 0 until items are added.
     */
    public SubscriptionAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<SkuDetails>();
    }

}
