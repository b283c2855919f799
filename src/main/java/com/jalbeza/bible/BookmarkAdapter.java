package com.jalbeza.bible;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalbeza.bible.BookmarksActivity.BookmarkInfo;

import java.util.List;

/**
 * Bookmarks by book: the group is the book, each child its chapter:verse and text.
 */
public class BookmarkAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<BookmarkInfo> groupList;
    private final List<List<BookmarkInfo>> childList;

    public BookmarkAdapter(Context context, List<BookmarkInfo> groupList, List<List<BookmarkInfo>> childList) {
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childList.get(groupPosition).get(childPosition);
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
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(groupList.get(groupPosition).bookName);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        BookmarkInfo row = childList.get(groupPosition).get(childPosition);
        String reference = row.chapterId > 0 && row.verseId > 0 ? "<b>" + row.chapterId + ":" + row.verseId + "</b> " : "";
        ((TextView) convertView).setText(Html.fromHtml(reference + row.content));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
