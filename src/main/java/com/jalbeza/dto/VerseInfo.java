/*
 * Carries one verse's position (book, chapter, verse), its bible code, text, label and note as
 * public fields. The two-argument constructor sets only the verse number and bible code, leaving
 * the others at null or 0.
 */
package com.jalbeza.dto;

public class VerseInfo {
    public int bookId;
    public int chapterId;
    public int verseId;
    public String bibleCode;
    public String content;
    public String verseLabel;
    public String noteContent;

    public VerseInfo() {
    }

    public VerseInfo(int verseId, String bibleCode) {
        this.verseId = verseId;
        this.bibleCode = bibleCode;
    }
}
