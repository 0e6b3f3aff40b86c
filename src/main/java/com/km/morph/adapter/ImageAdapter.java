/*
 * Shows image thumbnails from a list of path strings, loaded through the Universal Image Loader
 * singleton, and reports taps with the position and path. The isPro flag is fixed at construction
 * and decides whether rows may show the pro badge. When it is set, the badge uses the same ad-free
 * and "tier1" test as the category list. The constructor initialises the shared loader before any
 * row is bound, because displayImage needs an initialised ImageLoader.
 */
package com.km.morph.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.R;
import com.km.morph.utils.AppPreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    /**
     * Applies to every row, so one adapter is either all pro or all free.
     */
    private final boolean isPro;

    public interface OnImageClickListener {
        void onImageClick(int position, String path);
    }

    /**
     * Starts in dp and is replaced by its pixel value in the constructor; for example, at density
     * 2.0, 80 becomes 160.
     */
    private int thumbSize = 80;
    private ArrayList<String> imagePaths;
    private Context context;
    private OnImageClickListener listener;
    private ImageLoader imageLoader;

    public ImageAdapter(Context context, ArrayList<String> imagePaths, final boolean isPro) {
        this.isPro = isPro;
        this.context = context;
        thumbSize = dpToPx(context, thumbSize);
        this.imagePaths = imagePaths;
        // Get singleton instance of ImageLoader
        imageLoader = ImageLoader.getInstance();
        // Initialize ImageLoader with a default configuration
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 80 dp at density
     * 1.5 gives 120.5, which returns 120.
     */
    public int dpToPx(final Context context, final float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {

        // The hidden states differ: with no pro flag or with ad-free active, the badge is
        // INVISIBLE and keeps its space, but a tier other than "tier1" uses GONE and frees that
        // space.
        if (isPro == true) {
            if(!BillingUtils.isAdFreeActive(context)){
                if(AppPreferences.getTier(context).equals("tier1")){
                    holder.proIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.proIcon.setVisibility(View.GONE);
                }
            }
            else{
                holder.proIcon.setVisibility(View.INVISIBLE);
            }
        }
        else{
            holder.proIcon.setVisibility(View.INVISIBLE);
        }


        // The path string is passed unchanged as the image URI, and the completion callback only
        // defers to the default listener behaviour.
        imageLoader.displayImage(imagePaths.get(position), holder.imageView,new SimpleImageLoadingListener(){

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });

        // The listener gets the position captured at bind time and the path read from the list at
        // click time.
        holder.bindClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick(position, imagePaths.get(position));
            }
        });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowitem, parent, false);

        return new ImageViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    @Override
    public void onViewRecycled(ImageViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Caches the thumbnail and badge views, which are found once when the row is inflated.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, proIcon;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (AppCompatImageView) itemView.findViewById(R.id.imageview_style1);
            proIcon = (AppCompatImageView) itemView.findViewById(R.id.pro_ic);
        }

        /**
         * Only the thumbnail takes clicks; the badge does not.
         */
        public void bindClickListener(View.OnClickListener listener) {
            imageView.setOnClickListener(listener);
        }

    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }
}
