/*
 * Supplies the rows of a spinner whose entries are ThemeItem values, each carrying a name, a
 * colour value, a text colour resource and an optional start icon. The closed spinner and its
 * drop-down list both go through one private builder, which reuses or inflates the same row layout
 * and styles its text view by the case asked for. Drop-down rows are filled with the item's own
 * colour and show no icon. The closed view has a transparent background and shows the item's start
 * icon.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalbeza.bible.R;

import java.util.List;

public class AppSpinnerAdapter extends ArrayAdapter<AppSpinnerAdapter.ThemeItem> {

    private final LayoutInflater inflater;
    /**
     * Same list reference that is handed to the superclass; rows are looked up in it by position.
     */
    private final List<ThemeItem> data;
    private final int iconRes;

    public AppSpinnerAdapter(@NonNull Activity activity, int resource, int textViewResourceId,
                              @NonNull List<ThemeItem> objects, @DrawableRes int iconRes) {
        super(activity, resource, textViewResourceId, objects);
        inflater = activity.getLayoutInflater();
        this.data = objects;
        this.iconRes = iconRes;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The closed spinner shows the selected item with its icon on a transparent background.
        return getView(convertView, position, parent, true);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Each row of the open list is drawn in the colour it names, so the list doubles as a
        // preview.
        return getView(convertView, position, parent, false);
    }

    /**
     * Both cases set the icon, the background and its tint mode, so a reused convertView does not
     * keep the previous item's settings for these.
     */
    private View getView(@Nullable View convertView, int position,
                         @NonNull ViewGroup parent, boolean forSpinnerView) {
        View rowView = (convertView != null)
                ? convertView
                : inflater.inflate(R.layout.list_item_spinner, parent, false);

        TextView titleTV = rowView.findViewById(R.id.txtItem);
        titleTV.setText(data.get(position).getColorName());
        titleTV.setTextColor(getContext().getResources().getColor(data.get(position).getTextColor()));

        if (!forSpinnerView) {
            // clear start icon
            titleTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            Resources res = getContext().getResources();
            float padding = res.getDimension(R.dimen.spacing_xsmall);
            int horizontalPadding = (int) res.getDimension(R.dimen.spacing_xxdouble);
            // The start side gets the wider spacing_xxdouble and the other three sides the small
            // spacing_xsmall.
            titleTV.setPadding(horizontalPadding, (int) padding, (int) padding, (int) padding);
            titleTV.setBackgroundColor(data.get(position).getColor());
            // setBackgroundTintMode exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                titleTV.setBackgroundTintMode(PorterDuff.Mode.DST_OVER);
        } else {
            // Set background color and mode
            titleTV.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                titleTV.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);

            // Set icon at the start
            int startIconRes = data.get(position).getStartIconRes();
            // A resource ID of 0 clears the start drawable, so an item without an icon shows text
            // only.
            titleTV.setCompoundDrawablesRelativeWithIntrinsicBounds(startIconRes, 0, 0, 0);
            // With no icon the text gets the wide start padding instead, so it does not sit flush
            // against the edge.
            if (startIconRes <= 0) {
                Resources res = getContext().getResources();
                float padding = res.getDimension(R.dimen.spacing_normal);
                int horizontalPadding = (int) res.getDimension(R.dimen.spacing_xxdouble);
                titleTV.setPadding(horizontalPadding, (int) padding, (int) padding, (int) padding);
            }
        }

        // The text view found in the row is returned, not rowView itself.
        return titleTV;
    }

    // Helper class
    public static class ThemeItem {
        private String colorName;
        private int color;
        private int textColor;
        private int startIconRes;

        /**
         * color is a colour value, textColor a colour resource ID, and startIconRes a drawable ID,
         * with 0 or less meaning no icon.
         */
        public ThemeItem(String colorName, int color, int textColor, int startIconRes) {
            this.colorName = colorName;
            this.color = color;
            this.textColor = textColor;
            this.startIconRes = startIconRes;
        }

        public String getColorName() {
            return colorName;
        }

        public int getColor() {
            return color;
        }

        public int getTextColor() {
            return textColor;
        }

        public @DrawableRes int getStartIconRes() {
            return startIconRes;
        }
    }
}
