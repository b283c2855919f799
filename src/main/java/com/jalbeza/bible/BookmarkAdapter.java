/*
 * Renders bookmarks in an expandable list through GroupListAdapter. Each group row shows a book
 * name from the group list. Each child row is taken from the child list at the same group index
 * and shows the bookmarked text after a bold chapter:verse prefix. Rows are inflated from platform
 * layouts only when the list hands back no view to reuse.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbeza.bible.BookmarksActivity.BookmarkInfo;

import java.util.List;

/**
 * Bookmarks by book: the group is the book, each child its chapter:verse and text.
 */
public class BookmarkAdapter extends GroupListAdapter<BookmarkInfo> {

    public BookmarkAdapter(Context context, List<BookmarkInfo> groupList, List<List<BookmarkInfo>> childList) {
        super(context, groupList, childList);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(groups.get(groupPosition).bookName);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        BookmarkInfo row = children.get(groupPosition).get(childPosition);
        // The prefix appears only when both numbers are positive. A bookmark with chapterId 3 and
        // verseId 16 reads "<b>3:16</b> " before its text, while one with either number at zero
        // shows the text alone.
        String reference = row.chapterId > 0 && row.verseId > 0 ? "<b>" + row.chapterId + ":" + row.verseId + "</b> " : "";
        ((TextView) convertView).setText(Html.fromHtml(reference + row.content));
        return convertView;
    }
}
