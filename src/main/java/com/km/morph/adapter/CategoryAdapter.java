/*
 * Shows each category as a row with a label, an image, a pro badge and a download badge, and
 * passes taps on the image to one registered listener. Row 0 never shows either badge. On other
 * rows the pro badge depends on the ad-free purchase and the stored tier, and the download badge
 * depends on a per-label flag in AppPreferences. onClick calls the listener directly, so it should
 * be set with setOnCategoryClickListener before any row can be tapped.
 */
package com.km.morph.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.R;
import com.km.morph.model.CategoryItem;
import com.km.morph.utils.AppPreferences;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Held by reference, not copied, so the caller's later changes to the list are what gets
     * bound.
     */
    private List<CategoryItem> categories;
    private Context context;

    /**
     * Receives the bound position and the item at that position when a row's image is tapped.
     */
    public interface OnCategoryClickListener {
        void onCategoryClick(int position, CategoryItem item);
    }

    private OnCategoryClickListener listener;

    public CategoryAdapter(Context context, List<CategoryItem> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        holder.titleText.setText(categories.get(position).getLabel());

        // The first category counts as always available: both badges are hidden whatever the
        // purchase or download state.
        if (position == 0) {
            holder.proIcon.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.GONE);
        }
        else {
            // The pro badge shows only when ad-free is not active and the tier is exactly "tier1".
            // Every branch sets visibility explicitly because a recycled holder keeps the previous
            // row's state.
            if(!BillingUtils.isAdFreeActive(context)){
                if(AppPreferences.getTier(context).equals("tier1")){
                    holder.proIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.proIcon.setVisibility(View.GONE);
                }
            }
            else{
                holder.proIcon.setVisibility(View.GONE);
            }

            // Keyed by label, so two categories with the same label share one downloaded flag.
            if (AppPreferences.isCategoryDownloaded(context, categories.get(position).getLabel())) {
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
        }

        holder.styleImage.setImageResource(categories.get(position).getImageResId());

        // The position is the one captured at bind time, while the item is looked up again when
        // the click happens.
        holder.bindClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategoryClick(position, categories.get(position));
            }
        });

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowitemcateory, parent, false);

        return new CategoryViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onViewRecycled(CategoryViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Finds the four row views once per inflated layout so that binding doesn't search the
     * hierarchy again.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView styleImage, proIcon, downloadIcon;
        private TextView titleText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            styleImage = (AppCompatImageView) itemView.findViewById(R.id.imageview_style1);
            proIcon = (AppCompatImageView) itemView.findViewById(R.id.pro_ic);
            downloadIcon = (AppCompatImageView) itemView.findViewById(R.id.ic_download);
            titleText = (TextView) itemView.findViewById(R.id.txtCat);

        }

        /**
         * Only the style image is clickable, so taps on the label or the badges never reach the
         * listener.
         */
        public void bindClickListener(View.OnClickListener listener) {
            styleImage.setOnClickListener(listener);
        }

    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }
}
