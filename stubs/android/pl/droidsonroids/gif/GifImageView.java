// Stand-in for GifImageView of the GIF library pl.droidsonroids.gif (not usable here, see
// GifDrawable): a plain ImageView, inflated from layouts and given GifDrawables to show.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
