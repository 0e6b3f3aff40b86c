/*
 * Feeds search-result thumbnails into a RecyclerView through the shared Universal Image Loader
 * instance. When limited is set and BillingUtils reports no purchase, it shows exactly 10 random
 * blurred placeholders, never reads photos, and every tap shows the free-limit toast. Otherwise
 * each position loads its item's thumbnail with a fade-in, and a tap passes that item to the
 * ItemClickListener. Purchase state is read afresh on each count, bind and click.
 */
package com.km.morph.imagesearch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.R;
import com.km.morph.imagesearch.listener.ItemClickListener;
import com.km.morph.imagesearch.model.WebSearchImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Random;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {


    private Context context;
    /**
     * Stored as given, not copied; getItemCount and the click handler read it directly.
     */
    private final List<WebSearchImageItem> photos;
    private LayoutInflater inflater;
    /**
     * Stays null until setListener is called, and until then every tap shows the free-limit toast.
     */
    private ItemClickListener listener = null;
    public ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private int[] placeholderIds = new int[]{
            R.drawable.blurimage1, R.drawable.blurimage2, R.drawable.blurimage3
    };
    private boolean limited;

    /**
     * The display options show ic_loader while loading and on failure, and cache decoded images in
     * memory.
     */
    public PhotoAdapter(Context c, List<WebSearchImageItem> photos, boolean limited) {
        this.limited = limited;
        this.photos = photos;
        inflater = LayoutInflater.from(c);
        this.context = c;
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();

        optionsBuilder.showImageOnLoading(R.drawable.ic_loader);
        optionsBuilder.showImageOnFail(R.drawable.ic_loader);
        optionsBuilder.cacheInMemory(true);

        displayOptions = optionsBuilder.build();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        if (limited && !BillingUtils.isPurchased(context)) {
            // Picks one of the three placeholders at random on each bind, so a tile may show a
            // different image when it is rebound.
            holder.imageView.setImageResource(placeholderIds[new Random().nextInt(placeholderIds.length)]);
        } else {
            imageLoader.displayImage(photos.get(position).getThumbnail(), holder.imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The fade_in animation plays only after a successful load, not for the loader
                    // drawable.
                    view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These checks run at tap time, so a purchase made after binding lets taps through
                // without a rebind.
                if (photos == null || photos.size() <= 0 || listener == null || (!BillingUtils.isPurchased(context) && limited)) {
                    Toast.makeText(context, context.getString(R.string.free_limit_is_over), Toast.LENGTH_SHORT).show();
                } else {
                    // Reads the holder's current position rather than the bound one, because items
                    // may have moved; NO_POSITION, which means the item was removed or layout is
                    // pending, is ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onItemClick(photos.get(pos));
                    }
                }
            }
        });
    }


    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.__unsplash_item_photo, viewGroup, false);
        return new PhotoViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // Example: in limited mode without a purchase, 3 photos give 10 placeholder tiles, and 25
        // photos still give 10. Once purchased, the count is photos.size().
        if (limited && !BillingUtils.isPurchased(context)) {
            return 10;
        }
        return photos.size();
    }

    @Override
    public void onViewRecycled(PhotoViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView imageView;

        public PhotoViewHolder(View view) {
            super(view);
            imageView = (AppCompatImageView) view.findViewById(R.id.iv_photo);
        }
    }

}
