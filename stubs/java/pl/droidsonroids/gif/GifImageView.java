/*
 * Stand-in for android-gif-drawable's GifImageView, whose decoder is Android-only native code
 * that cannot load here: an image view that shows the (animated) GIF through Glide.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        // Glide loads the GIF asynchronously, unlike the library, which decodes a GifDrawable
        // before returning.
        Glide.with(getContext()).asGif().load(uri).into(this);
    }
}
