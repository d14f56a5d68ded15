package torrotor.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import torrotor.forum.net.AvatarLoader;

import tw.torrotor.torrotor.R;

/**
 * Shows the image in the "image_url" extra in a view that can be pinched and panned.
 */
public class ImageZoomActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        ImageViewTouch imageView = findViewById(R.id.zoom_image);
        // The loader looks in the smiley files and the disk cache before it downloads, and sizes
        // the image to the width of the view.
        AvatarLoader.loadImage(this, imageView, null, getIntent().getStringExtra("image_url"));
    }
}
