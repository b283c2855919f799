package com.jalbeza.dto;

/**
 * A footnote of a chapter: the marker in the verse text and the note.
 */
public class CommentInfo {
    public String marker;
    public String content;
}
