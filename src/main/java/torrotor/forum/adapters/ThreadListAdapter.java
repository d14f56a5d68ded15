/*
 * Shows thread summaries in a list, binding each item map's "subject", "dateline", "author" and
 * "replies" values to a recycled row. Each value is turned into text with String.valueOf and
 * parsed as HTML, so markup and entities in the stored strings render as styled text.
 */
package torrotor.forum.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;

import tw.torrotor.torrotor.R;

public class ThreadListAdapter extends ArrayAdapter<HashMap<String, Object>> {

    public ThreadListAdapter(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the ListView offers none to recycle; for an existing item,
        // all four fields are set on every bind, so no text is left over from the earlier item.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listview_thread_item, null);
        }
        HashMap<String, Object> currentListViewItemData = getItem(position);
        if (currentListViewItemData != null) {
            TextView subject = convertView.findViewById(R.id.subject);
            TextView dateline = convertView.findViewById(R.id._dateline);
            TextView author = convertView.findViewById(R.id.author);
            TextView replies = convertView.findViewById(R.id.replies);
            // A missing key shows the text "null", since String.valueOf prints a null reference
            // that way.
            subject.setText(Html.fromHtml(String.valueOf(currentListViewItemData.get("subject"))));
            dateline.setText(Html.fromHtml(String.valueOf(currentListViewItemData.get("dateline"))));
            author.setText(Html.fromHtml(String.valueOf(currentListViewItemData.get("author"))));
            replies.setText(Html.fromHtml(String.valueOf(currentListViewItemData.get("replies"))));
        }
        return convertView;
    }
}
