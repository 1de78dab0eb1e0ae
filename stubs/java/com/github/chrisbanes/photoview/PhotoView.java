// Stand-in for com.github.chrisbanes:PhotoView, which is not served here: a plain image view
// with the two layout constructors (no pinch zoom). Nothing else of it is called.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
