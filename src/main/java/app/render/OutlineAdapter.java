/*
 * Feeds a two-level outline to an ExpandableListView: each top-level TextItem is a group and the
 * items in its getItems list are its children. Group rows show the item's text and an arrow whose
 * image follows the expanded state and which is hidden for childless groups; child rows show only
 * the child's text. Both view methods reuse convertView when one is given and inflate a layout
 * otherwise.
 */
package app.render;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanviza.xbreader.R;

import java.util.ArrayList;
import java.util.List;

import app.pdf.core.TextItem;

import app.util.CollectionUtil;

public class OutlineAdapter extends BaseExpandableListAdapter {
    public List<TextItem> groups;
    public Context context;

    public OutlineAdapter(List<TextItem> groups, Context context) {
        this.groups = groups;
        // A null list becomes an empty one, so getGroupCount returns 0 instead of failing.
        if(groups == null){
            this.groups = new ArrayList<>();
        }
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id: group 2, child 5 gives 20005; ids stay distinct only
        // while a group has fewer than 10000 children.
        return groupPosition*10000 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.h0, null);
        }

        TextView titleTV = convertView.findViewById(R.id.e6);
        titleTV.setText(groups.get(groupPosition).getItems().get(childPosition).getText());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when CollectionUtil reports the child list empty, so getChild and getChildView
        // are only asked for positions inside a non-empty list.
        return CollectionUtil.isEmpty(groups.get(groupPosition).getItems()) ? 0 : groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.r0, null);
        }

        TextView nameTV = convertView.findViewById(R.id.w3);
        TextItem item = groups.get(groupPosition);
        nameTV.setText(item.getText());

        ImageView arrowImg = convertView.findViewById(R.id.v3);

        if(isExpanded) {
            arrowImg.setImageDrawable(context.getDrawable(R.drawable.l));
        } else {
            arrowImg.setImageDrawable(context.getDrawable(R.drawable.k));
        }

        // Visibility is set in both branches because a recycled convertView keeps whatever state
        // an earlier group left on it.
        if(CollectionUtil.isEmpty(item.getItems())) {
            arrowImg.setVisibility(View.GONE);
        } else {
            arrowImg.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
