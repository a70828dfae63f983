/*
 * RecyclerView holder for a native ad row. It caches the TemplateView found at native_ad_container
 * so the adapter can fill it when binding.
 */
package app.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;

import corps.ai.funimatedownloader.R;

// VIEW HOLDER CLASS FOR NATIVE ADS
public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    public TemplateView adView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        adView = itemView.findViewById(R.id.native_ad_container);
    }
}
