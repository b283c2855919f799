/*
 * Drives the drawer's expandable catalog on top of GroupListAdapter. Group rows show a name
 * followed by its chapter count in brackets. Each child row is built according to its item type. A
 * child of type 2 becomes a grid of numbered chapter buttons, and a tap on one sends a local
 * broadcast on the "com.jalbeza.audio" action carrying the book id and the chapter number. Every
 * other child is a plain text row.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.dto.BookItem;
import com.jalbeza.util.Util;

import java.util.List;

/**
 * The drawer's catalog: testament groups holding books; an expanded book is followed by a grid of
 * its chapters (item type 2), whose buttons open a chapter.
 */
public class CatalogAdapter extends GroupListAdapter<BookItem> {
    /**
     * Number of chapter buttons in each row of the grid.
     */
    static final int COLUMNS = 5;

    public CatalogAdapter(Context context, List<BookItem> groups, List<List<BookItem>> children) {
        super(context, groups, children);
    }

    @Override
    public int getChildTypeCount() {
        // Declares three view types so the list recycles text rows and grids separately. Every
        // value getItemType returns must therefore fall in the range 0 to 2.
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition).getItemType();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        BookItem group = groups.get(groupPosition);
        ((TextView) convertView).setText(group.getName() + " (" + group.getChapters() + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BookItem bookItem = children.get(groupPosition).get(childPosition);
        // Only text rows reuse convertView. The grid below is built afresh on every call and
        // ignores any view handed in.
        if (bookItem.getItemType() != 2) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView).setText(bookItem.getName());
            return convertView;
        }
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        // Each button is a 52dp square converted to pixels. At a density of 2.0 it is 104 px on a
        // side.
        int size = Util.dip2px(context, 52);
        for (int chapter = 1; chapter <= bookItem.getChapters(); chapter++) {
            // A new row starts at chapters 1, 6, 11 and so on. With 12 chapters the rows hold 1–5,
            // 6–10 and 11–12. Because chapter starts at 1, row is always created before the first
            // button is added. A book with 0 chapters yields an empty grid.
            if ((chapter - 1) % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            Button button = new Button(context);
            button.setText(String.valueOf(chapter));
            // Not focusable, so the list still hands out the other rows' clicks.
            button.setFocusable(false);
            final int chapterId = chapter;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delivered only to receivers registered with LocalBroadcastManager for this
                    // action in this process. The status extra tells them the message is a chapter
                    // pick.
                    Intent intent = new Intent("com.jalbeza.audio");
                    intent.putExtra("status", "onSelectChapter");
                    intent.putExtra("bookId", bookItem.getId());
                    intent.putExtra("chapterId", chapterId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(size, size));
        }
        return grid;
    }
}
