/*
 * A text button that shows download progress as a percentage and stays disabled while a download
 * runs. reset, which the constructor calls, shows Download, and success shows Saved.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The audio panel's download button, which tells the download's progress in its text.
 */
public class DownloadButton extends Button {

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void startDownload() {
        setDownloadProgress(0);
    }

    public void startSpin() {
        setEnabled(false);
        setText("…");
    }

    public void stopSpin() {
        setEnabled(true);
    }

    public void setDownloadProgress(int percent) {
        // Disabled while a percentage shows, so taps do nothing until success, reset or stopSpin
        // enables it again.
        setEnabled(false);
        setText(percent + "%");
    }

    public void setDownloadSuccess() {
        setEnabled(true);
        setText("Saved");
    }

    public void reset() {
        setEnabled(true);
        setText("Download");
    }
}
