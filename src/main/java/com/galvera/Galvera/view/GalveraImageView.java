/*
 * An ImageView subclass with only the inflation constructor, so it can be declared in layout XML.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GalveraImageView extends ImageView {
    public GalveraImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
