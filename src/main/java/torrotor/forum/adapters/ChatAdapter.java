/*
 * Renders each chat message map as a freshly inflated row, filling the avatar, author, time and
 * message from the map's "avatar", "author", "dateline" and "message" entries. Each entry is
 * applied only when it holds a String, so a missing or non-String value leaves that part of the
 * layout as inflated. The context given to the constructor is cast to Activity for inflation and
 * avatar loading, so it must be an Activity.
 */
package torrotor.forum.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.AvatarLoader;

import java.util.LinkedHashMap;

import tw.torrotor.torrotor.R;

public class ChatAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {
    private final Context context;

    public ChatAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because a new row is inflated on each call, any field skipped below keeps the layout's
        // defaults rather than another item's text.
        View rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_chat, null, true);
        LinkedHashMap<String, Object> currentListViewItemData = getItem(position);
        if (currentListViewItemData != null) {
            TextView itemName = rowView.findViewById(R.id.Itemname);
            TextView messageArea = rowView.findViewById(R.id.message_area);
            ImageView image_view = rowView.findViewById(R.id.profile_pic_main);
            TextView dateline_view = rowView.findViewById(R.id._dateline);
            Object oAvatar = currentListViewItemData.get("avatar");
            if (oAvatar instanceof String) {
                String avatar = (String) oAvatar;
                AvatarLoader.loadImage((Activity) context, image_view, "0", avatar);
            }
            Object authorObject = currentListViewItemData.get("author");
            if (authorObject instanceof String) {
                String name = (String) authorObject;
                if (name.isEmpty()) {
                    // An empty author name is shown as the localized guest label.
                    name = context.getString(R.string.guest);
                }
                itemName.setText(name);
            }
            Object datelineObject = currentListViewItemData.get("dateline");
            if (datelineObject instanceof String) {
                // The dateline string is parsed with Integer.valueOf, so a non-numeric value
                // throws NumberFormatException, and the formatted result is rendered as HTML.
                dateline_view.setText(Html.fromHtml(ForumUtils.formatTime(context, Integer.valueOf((String) datelineObject), "u", 9999L, null)));
            }
            Object messageObject = currentListViewItemData.get("message");
            if (messageObject instanceof String) {
                String message = (String) messageObject;
                ForumUtils.renderClickableHtml(context, messageArea, message);
            }
        }
        return rowView;
    }
}
