/*
 * Backs an expandable list with two parallel lists: groups, and children, where index i holds the
 * children of group i. Counts and lookups index straight into these lists, so children needs an
 * entry for every group. Otherwise getChildrenCount throws for the missing index. The constructor
 * keeps the caller's list references as given.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * An expandable list over a list of groups and, at the same index, each group's children.
 */
abstract class GroupListAdapter<T> extends BaseExpandableListAdapter {
    final Context context;
    final List<T> groups;
    final List<List<T>> children;

    GroupListAdapter(Context context, List<T> groups, List<List<T>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false: an id follows a row's
        // place, not the item shown there.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so an id is unique only together with its group
        // position.
        return childPosition;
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
