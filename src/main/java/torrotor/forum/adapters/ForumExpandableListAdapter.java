/*
 * Feeds an ExpandableListView from a two-level ordered map. Each outer value is one group. Within
 * a group, the entry under key -1 holds the group header and the other entries are its children.
 * Positions are resolved by copying map values into lists in insertion order on every call, so the
 * maps' iteration order decides what is shown where. Headers show the "name" entry in bold, child
 * rows show "name" and "todayposts", and every group is expanded as it is drawn.
 */
package torrotor.forum.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tw.torrotor.torrotor.R;

public class ForumExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String, Object>>> groups;

    public ForumExpandableListAdapter(Context context,
                                      LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String, Object>>> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
        // Two list copies per call turn positions into values: first the group's values, then that
        // group's entry at childPosition.
        return new ArrayList<>(new ArrayList<>(groups.values()).get(groupPosition).values())
                .get(childPosition);
    }

    @Override
    public LinkedHashMap<Integer, LinkedHashMap<String, Object>> getGroup(int groupPosition) {
        return new ArrayList<>(groups.values()).get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final HashMap<String, Object> childMap = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandablelistview_item, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.lblListItem);
        TextView txtTodayPostChild = convertView.findViewById(R.id.lblListTodayPosts);

        if (childMap != null) {
            // Both values are cast to String, so a stored number or any other type throws
            // ClassCastException here.
            txtTodayPostChild.setText((String) childMap.get("todayposts"));
            txtListChild.setText((String) childMap.get("name"));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One is subtracted for the header entry under key -1, so a group holding only its header
        // reports zero children.
        return new ArrayList<>(groups.values()).get(groupPosition).values().size() - 1;
    }

    @Override
    public int getGroupCount() {
        return new ArrayList<>(groups.values()).size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The header comes from the entry under key -1; without one, no header text is set.
        LinkedHashMap<String, Object> groupMap = getGroup(groupPosition).get(-1);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandablelistview_forum_group, null);
        }
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        // Expanding here, each time a header is drawn, keeps every group open; the parent must be
        // the ExpandableListView or the cast throws.
        mExpandableListView.expandGroup(groupPosition);
        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        if (groupMap != null) {
            lblListHeader.setText((String) groupMap.get("name"));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
