/*
 * Loads a GIF from a URL in the background and shows it in the profile picture view.
 * doInBackground first asks a GifLruCache. On a miss it opens the URL through openStream, decodes
 * the stream into a GifDrawable and stores it in the cache. The drawable is then set on the UI
 * thread.
 */
package torrotor.forum.upload;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import tw.torrotor.torrotor.R;

import torrotor.forum.cache.GifLruCache;
import torrotor.forum.net.HttpHelper;

public final class GifLoadTask extends BaseUploadTask {
    public GifLoadTask(FragmentActivity activity) {
	super(activity);
    }

    /**
     * Returns null instead of throwing when the POST fails or answers with any status but 200.
     */
    public static InputStream openStream(String url) {
	try {
	    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, url, null);
	    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		throw new IOException();
	    } else {
		return conn.getInputStream();
	    }
	} catch (IOException e) {
	    return null;
	}
    }

    @Override
    protected String doInBackground(String... urls) {
	final FragmentActivity activity = activityRef.get();
	if (activity == null) {
	    return null;
	}
	GifLruCache cache = new GifLruCache();
	GifDrawable gif;
	try {
	    gif = cache.getGif(urls[0]);
	    if (gif == null) {
		BufferedInputStream gifStream = new BufferedInputStream(openStream(urls[0]));
		gif = new GifDrawable(gifStream);
		cache.putGif(urls[0], gif);
	    }
	} catch (IOException e) {
	    return null;
	}
	final GifDrawable drawable = gif;
	activity.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		// The view may be absent from the current layout, and then the decoded GIF is not shown.
		GifImageView imageView = activity.findViewById(R.id.profile_pic_main);
		if (imageView == null) {
		    return;
		}
		imageView.setImageDrawable(drawable);
	    }
	});
	return null;
    }
}
