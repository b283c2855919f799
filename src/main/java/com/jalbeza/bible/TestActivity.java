/*
 * Shows a bare text view labelled "test1" and then runs TestUtil.test1 with this activity, on the
 * main thread inside onCreate.
 */
package com.jalbeza.bible;

import android.os.Bundle;
import android.widget.TextView;

import com.jalbeza.util.TestUtil;

/**
 * Runs TestUtil.test1.
 */
public class TestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("test1");
        setContentView(textView);
        new TestUtil().test1(this);
    }
}
