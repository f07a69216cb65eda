/*
 * Feeds a two-level navigation drawer list: group rows come from an ordered list of header items,
 * and each header's child rows come from a map keyed by that header item. Positions given by the
 * list view are resolved in that order: the header list first, then the map entry for that header.
 * Each row view is inflated once, reused when the list hands it back, and refilled on every bind.
 * The font for every row comes from an app config read once in the constructor, so later font
 * changes only apply to a newly built adapter. Group rows swap between an expand icon and a
 * collapse icon according to isExpanded.
 */
package com.zennefen.apps.dev.blynk.cbb.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennefen.apps.dev.blynk.cbb.R;
import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.slidingmenu.NavDrawerItem;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

import java.util.HashMap;
import java.util.List;

public class NavDrawerExpendableAdapter extends BaseExpandableListAdapter {

	private Context context;

	private List<NavDrawerItem> header; // header titles

	// child data in format of header title, child title
	private HashMap<NavDrawerItem, List<NavDrawerItem>> child;

	private LayoutInflater inflater;

	private static String TAG = NavDrawerExpendableAdapter.class
			.getCanonicalName();

	/**
	 * Snapshot of the stored preferences taken in the constructor; both row types read appFont
	 * from it.
	 */
	private AppConfig config;

	public NavDrawerExpendableAdapter(Context context,
			List<NavDrawerItem> listDataHeader,
			HashMap<NavDrawerItem, List<NavDrawerItem>> listChildData) {
		this.context = context;
		this.header = listDataHeader;
		this.child = listChildData;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		config = Util.getConfigFromPreference(context);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Requires the header at groupPosition to have a child list; the list view only asks for
		// child positions below getChildrenCount, which is 0 for a header without one.
		return this.child.get(this.header.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions inside the group, so children of different groups share ids;
		// hasStableIds reports false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		NavDrawerItem listItem = (NavDrawerItem) getChild(groupPosition,
				childPosition);

		// Only a missing view is inflated; a recycled row keeps its layout and has every field
		// below overwritten.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
		}

		String FONT_TYPE = Util.getFontType(config.appFont);
		// Font is applied on every bind, so recycled rows also get the configured font.
		Util.applyFont(context, convertView.findViewById(R.id.drawer_list_layout), FONT_TYPE);

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		// -777 marks an item whose icon is a bitmap instead of a resource
		if (listItem.getIcon() == -777) {
			icon.setImageBitmap(listItem.bmp);
		} else {
			icon.setImageResource(listItem.getIcon());
		}

		TextView textTitle = (TextView) convertView.findViewById(R.id.title);
		textTitle.setText(listItem.getTitle());
		// Child titles are always light grey, whatever the config says.
		textTitle.setTextColor(context.getResources().getColor(
				R.color.light_grey));

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Log.e(TAG, "Group pos = " + groupPosition);
		Log.e(TAG, "header  =  " + this.header.get(groupPosition));
		Log.e(TAG, " child ambil header  =  "
				+ this.child.get(this.header.get(groupPosition)));
		List<NavDrawerItem> childs;
		// A header missing from the map gives 0 rather than failing. Example: three headers with
		// only the first one mapped to a list of 4 gives counts 4, 0 and 0.
		if ((childs = this.child.get(this.header.get(groupPosition))) != null) {
			return this.child.get(this.header.get(groupPosition)).size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.header.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.header.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		NavDrawerItem itemHeader = (NavDrawerItem) getGroup(groupPosition);

		// Local inflater hides the field of the same name; both come from the same system service.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_header_item, null);
			
		}


		String FONT_TYPE = Util.getFontType(config.appFont);
		Util.applyFont(context, convertView.findViewById(R.id.drawer_list_layout), FONT_TYPE);
		// With a null header, the title and icons keep whatever a recycled view last showed.
		if (itemHeader != null) {
			TextView textTitle = (TextView) convertView
					.findViewById(R.id.title);
			// Two spaces are prefixed to indent the header title.
			textTitle.setText("  " + itemHeader.getTitle());
			ImageView iconExpand = (ImageView) convertView
					.findViewById(R.id.icon_expand);
			ImageView iconCollapse = (ImageView) convertView
					.findViewById(R.id.icon_collapse);

			iconExpand.setColorFilter(context.getResources().getColor(
					R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
			iconCollapse.setColorFilter(context.getResources().getColor(
					R.color.light_grey), PorterDuff.Mode.SRC_ATOP);

			// Exactly one of the two icons is visible: an expanded group shows the collapse icon,
			// and a closed group shows the expand icon.
			if (isExpanded) {
				iconExpand.setVisibility(View.GONE);
				iconCollapse.setVisibility(View.VISIBLE);

			} else {
				iconExpand.setVisibility(View.VISIBLE);
				iconCollapse.setVisibility(View.GONE);

			}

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
