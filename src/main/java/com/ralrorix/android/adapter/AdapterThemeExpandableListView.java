/*
 * Adapts a two-level list of themes for an ExpandableListView: each header PlThemes is a group,
 * and its children are the list stored in listDataChild under that header's id. Group rows show
 * the title, a selected or unselected circle, a Glide-loaded thumbnail and a drop-down arrow that
 * appears only when the group has children. Child rows show just a title and the selection circle.
 * Both row kinds reuse convertView when the list offers one, so each bind must set every view
 * state again.
 */
package com.ralrorix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorix.android.R;
import com.ralrorix.android.data.PlThemes;
import com.ralrorix.android.singleton.GlideApp;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterThemeExpandableListView extends BaseExpandableListAdapter {

    private static final String TAG = "AdapterThemeExpandableListView";

    public ArrayList<PlThemes> listDataHeader;

    public HashMap<String, ArrayList<PlThemes>> listDataChild;
    private Context mContext;

    /**
     * Both collections are kept by reference, not copied, so changes made by the caller show up on
     * the next refresh. Every header's id must have an entry in the map, even if it is an empty
     * list.
     */
    public AdapterThemeExpandableListView(Context mContext, ArrayList<PlThemes> listDataHeader, HashMap<String, ArrayList<PlThemes>> listDataChild) {
        this.mContext = mContext;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the header by position, then uses its id as the key into the child map.
        PlThemes plThemes = this.listDataHeader.get(groupPosition);
        return this.listDataChild.get(plThemes.getId()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the whole child list of the group rather than one element; getChildView casts it
        // back and indexes it with childPosition itself.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition).getId());
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        PlThemes headerTitle = (PlThemes) getGroup(groupPosition);
        String headerName = headerTitle.getTitle();

        // A null convertView means there is no recycled row, so a new header layout is inflated;
        // otherwise the old row is rebound.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.text_theme_parent_header, parent, false);
        }

        TextView lblListHeader = convertView.findViewById(R.id.parent_theme_name);
        ImageView mSelectedCircle = convertView.findViewById(R.id.parent_theme_circle);
        ImageView mImageThumb = convertView.findViewById(R.id.parent_theme_image);
        ImageView ivDropDown = convertView.findViewById(R.id.parent_drop_down);

        lblListHeader.setText(headerName);

        // An empty child list hides the arrow, because such a group has nothing to expand.
        if (listDataChild.get(listDataHeader.get(groupPosition).getId()).size() != 0) {
            ivDropDown.setVisibility(View.VISIBLE);
        } else {
            ivDropDown.setVisibility(View.GONE);
        }

        // Both branches set an image so that a recycled row never keeps the previous group's
        // circle.
        if (headerTitle.isSelected()) {
            mSelectedCircle.setImageResource(R.drawable.ic_selected_round);
        } else {
            mSelectedCircle.setImageResource(R.drawable.ic_panorama_fish_eye_black_24dp);
        }

        // The placeholder shows while loading, and the same square image is kept if the load
        // fails.
        GlideApp.with(mContext)
                .load(headerTitle.getImage())
                .placeholder(R.drawable.img_default_square)
                .error(R.drawable.img_default_square)
                .into(mImageThumb);

        convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        ArrayList<PlThemes> headerTitle = (ArrayList<PlThemes>) getChild(groupPosition, childPosition);
        // childPosition indexes the list that getChild returned, which is all the children of this
        // group.
        String headerName = headerTitle.get(childPosition).getTitle();

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.text_theme_child, parent, false);
        }

        TextView lblListItem = convertView.findViewById(R.id.child_theme_name);
        ImageView mSelectedCircle = convertView.findViewById(R.id.child_theme_circle);
        lblListItem.setText(headerName);

        if (headerTitle.get(childPosition).isSelected()) {
            mSelectedCircle.setImageResource(R.drawable.ic_selected_round);
        } else {
            mSelectedCircle.setImageResource(R.drawable.ic_panorama_fish_eye_black_24dp);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change whenever the lists are reordered and are not
        // declared stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
