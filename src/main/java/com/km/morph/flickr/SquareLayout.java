/*
 * A LinearLayout that measures its height under the same constraint as its width, for square
 * tiles.
 */
package com.km.morph.flickr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measures with the width spec for both sides to keep the layout square
    @Override
    protected void onMeasure (int widthMeasureSpec,  int heightMeasureSpec) {
        // With an exact width of 300px the height spec is also exactly 300px, whatever height the
        // parent offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
