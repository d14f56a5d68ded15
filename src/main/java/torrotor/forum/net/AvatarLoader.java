/*
 * Shows a forum user's avatar. showAvatar appends the uid as a query parameter to
 * ForumUrls.avatarUrl, and loadImage sets on the view the Drawable that an HtmlImageLoader, bound
 * to that view and activity, returns for the address.
 */
package torrotor.forum.net;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import torrotor.forum.ForumUrls;
import torrotor.forum.media.HtmlImageLoader;

@Deprecated
public class AvatarLoader {
    public static void showAvatar(Activity activity, ImageView view, String uid) {
        String url = ForumUrls.avatarUrl+"&uid="+uid;
        loadImage(activity, view, uid, url);
    }

    public static void loadImage(Activity activity, ImageView view, String uid, String url) {
        HtmlImageLoader imageLoader = new HtmlImageLoader(view, activity);
        Drawable dr = imageLoader.getDrawable(url);
        view.setImageDrawable(dr);
    }
}
