/*
 * Turns a flat, ordered category list into two levels for an expandable list. Each level-0 entry
 * starts a group, and the entries after it with any other level become that group's children.
 * Group and child rows show a name followed by the public count in parentheses. Both row kinds are
 * inflated fresh on every call, and all ids are 0 with unstable ids reported.
 */
package com.jalnovel.puppy.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.ProductCategoryBean;

import java.util.ArrayList;
import java.util.List;

public class LeftDrawerAdapter extends BaseExpandableListAdapter {
	/**
	 * Static and shared by every instance; each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
	private List< ExpandableGroupBean > mGroups;
	
	public LeftDrawerAdapter(Activity activity, List<ProductCategoryBean> categories) {
		/* convert categories to mGroups */
		mGroups = convertToGroupList(categories);
		
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * Relies on input order. For levels [A:0, a1:1, a2:2, B:0], A gets children a1 and a2, and B
	 * gets none. Entries before the first level-0 entry are dropped because no group exists yet.
	 * Each group is appended only when the next level-0 entry arrives or the loop ends.
	 */
	private List<ExpandableGroupBean> convertToGroupList(
			List<ProductCategoryBean> categories) {
		List<ExpandableGroupBean> result_list = new ArrayList<ExpandableGroupBean>();
		ExpandableGroupBean currentGroup = null;
		
		for(ProductCategoryBean bean : categories) {
			if( bean.getLevel() == 0 ) {
				/* group interface */
				if( currentGroup != null )
					result_list.add(currentGroup);
				
				currentGroup = new ExpandableGroupBean();
				currentGroup.childList = new ArrayList<ProductCategoryBean>();
				currentGroup.code = bean.getCode();
				currentGroup.name = bean.getName();
				currentGroup.private_count = bean.getPrivate_count();
				currentGroup.public_count = bean.getPublic_count();
			} else {
				/* child interface */
				if( currentGroup != null )
					currentGroup.childList.add(bean);
			}
		}
		
		// Flushes the last group, which no later level-0 entry would add. An empty input, or one
		// with no level-0 entry, returns an empty list.
		if( currentGroup != null )
			result_list.add(currentGroup);
		return result_list;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).childList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ProductCategoryBean child = mGroups.get(groupPosition).childList.get(childPosition);
		// convertView is ignored, so each child row is a new inflation.
		View view = inflater.inflate(R.layout.cell_category_level_2, null);
		
		TextView nameTV = (TextView) view.findViewById(R.id.name);
		// A child named "N" with public count 12 shows "N (12)".
		nameTV.setText(child.getName() + " (" + child.getPublic_count() + ")");
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).childList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		ExpandableGroupBean group = mGroups.get(groupPosition);
		View view = inflater.inflate(R.layout.cell_category_level_1, null);
		
		TextView nameTV = (TextView) view.findViewById(R.id.name);
		nameTV.setText(group.name + " (" + group.public_count + ")");
		
		return view;
	}
	
	/**
	 * Holds a copy of a level-0 entry's fields plus the entries grouped under it.
	 */
	private class ExpandableGroupBean {
		List< ProductCategoryBean > childList;
		String name;
		String code;
		int private_count;
		int public_count;
		
		public ExpandableGroupBean() {
			name = "";
			code = "";
			private_count = 0;
			public_count = 0;
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected.
		return true;
	}

}
