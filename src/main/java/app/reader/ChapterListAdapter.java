/*
 * Feeds an ExpandableListView with a two-level chapter outline: each group is a TextBlock from
 * items, and its children are the entries of that block's getRects(), each read as a TextBlock for
 * its title text. Group and child rows reuse a recycled view when given one and otherwise inflate
 * a fresh layout with no parent. Group and child ids are derived from positions alone.
 */
package app.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.idle.DrawableRes;
import app.idle.IdRes;
import app.idle.LayoutIds;

import app.pdf.layout.TextBlock;

import app.util.CollectionUtil;

public class ChapterListAdapter  extends BaseExpandableListAdapter{
  public Context context;
	public List<TextBlock> items;

  public ChapterListAdapter(List<TextBlock> items, Context context)
  {
		this.items = items;
		// A null list is replaced by an empty one, so getGroupCount returns 0 instead of failing.
		if (items == null) {
			this.items = new ArrayList<TextBlock>();
		}
    this.context = context;
  }
  
  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View view, ViewGroup viewgroup)
  {
    if (view == null)
    {
      view = LayoutInflater.from(context).inflate(LayoutIds.chapterChildItem, 
          null);
    }
    ((TextView)view.findViewById(IdRes.childTitle)).setText(
    		((TextBlock) items.get(groupPosition).getRects().get(childPosition)).getText());
    return view;
  }

  @Override
  public View getGroupView(int groupPosition, boolean bool, View view, ViewGroup viewgroup)
  {
    if (view == null)
    {
      view = LayoutInflater.from(context).inflate(LayoutIds.chapterGroupItem, null);
    }
    TextView tv = (TextView)view.findViewById(IdRes.groupTitle);
    TextBlock block = items.get(groupPosition);
    tv.setText(block.getText());

    ImageView iv = (ImageView)view.findViewById(IdRes.groupIndicator);
    // The expanded flag picks the indicator drawable; the indicator is then hidden for a group
    // with no children.
    if (bool)
    {
    	iv.setImageDrawable(context.getDrawable(DrawableRes.groupExpanded));
    }else{
    	iv.setImageDrawable(context.getDrawable(DrawableRes.groupCollapsed));
    }
    if (CollectionUtil.isEmpty(block.getRects()))
    {
      iv.setVisibility(View.GONE);
    }else{
    	iv.setVisibility(View.VISIBLE);
    }
    return view;
  }

  @Override
  public boolean isChildSelectable(int i, int j)
  {
    return true;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

@Override
public Object getChild(int groupPosition, int childPosition) {
	return items.get(groupPosition).getRects().get(childPosition);
}

@Override
public long getChildId(int groupPosition, int childPosition) {
	// Packs both positions into one id; for example, group 2, child 5 gives 20005. Ids stay
	// distinct only while each group has fewer than 10000 children.
	return groupPosition * 10000 + childPosition;
}

@Override
public int getChildrenCount(int groupPosition) {
	return CollectionUtil.isEmpty(items.get(groupPosition).getRects())? 0:items.get(groupPosition).getRects().size();
}

@Override
public Object getGroup(int groupPosition) {
	return items.get(groupPosition);
}

@Override
public int getGroupCount() {
	return items.size();
}

@Override
public long getGroupId(int groupPosition) {
	return groupPosition;
}
}
