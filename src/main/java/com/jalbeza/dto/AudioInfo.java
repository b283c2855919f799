/*
 * Holds one audio entry's URL, file name and label as plain mutable fields behind getters and
 * setters. Nothing here checks or links the three values.
 */
package com.jalbeza.dto;

public class AudioInfo {
    private String audioUrl;
    private String fileName;
    private String audioLabel;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAudioLabel() {
        return audioLabel;
    }

    public void setAudioLabel(String audioLabel) {
        this.audioLabel = audioLabel;
    }
}
