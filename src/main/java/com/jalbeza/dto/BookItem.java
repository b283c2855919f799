/*
 * Serves two roles. As a catalog row, it keeps an id, name, chapter count, item type and expanded
 * flag in fields. As a bible from the config file, its name is copied once from the JSON, and
 * every other config getter reads the JSON on each call, falling back to a default when the key is
 * absent. The copy constructor lets a row be duplicated, for instance with a different item type.
 */
package com.jalbeza.dto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A catalog entry (testament group, book, or a book's chapter grid), or a bible of the config
 * file, whose getters read its JSON entry.
 */
public class BookItem {
    private int id;
    private String name;
    private int chapters;
    private int itemType;
    private boolean expanded;
    /**
     * Starts as an empty object, so the config getters return their defaults on a plain catalog
     * row instead of failing.
     */
    private JSONObject config = new JSONObject();

    public BookItem() {
    }

    public BookItem(BookItem bookItem) {
        id = bookItem.id;
        name = bookItem.name;
        chapters = bookItem.chapters;
        itemType = bookItem.itemType;
        expanded = bookItem.expanded;
        // The copy shares the same JSONObject as the original, so a change to one's config is seen
        // by the other.
        config = bookItem.config;
    }

    public BookItem(JSONObject config) {
        this.config = config;
        // optString yields an empty string when "name" is missing.
        name = config.optString("name");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChapters() {
        return chapters;
    }

    public void setChapters(int chapters) {
        this.chapters = chapters;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getLanguage() {
        // The null fallback makes an absent key return null instead of an empty string.
        return config.optString("language", null);
    }

    public String getLocale() {
        return config.optString("locale", null);
    }

    /**
     * 0 both testaments, 1 the Old only, 2 the New only.
     */
    public int getTestament() {
        return config.optInt("testament", 0);
    }

    public JSONArray getAudioArray() {
        return config.optJSONArray("audio");
    }

    public String getAudioUrl() {
        return config.optString("audio_url", null);
    }

    public String getOrderBy() {
        return config.optString("order_by", null);
    }

    public String getColumn() {
        return config.optString("column", null);
    }

    public String getTableName(Context context) {
        // A config without a "table" key reads from "verse".
        return config.optString("table", "verse");
    }

    /**
     * 1 when the table is a full-text table.
     */
    public int getSearch(Context context) {
        return config.optInt("search", 0);
    }
}
