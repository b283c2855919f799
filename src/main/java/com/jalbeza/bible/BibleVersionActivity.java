/*
 * A list screen that saves the chosen bible code under first_bible_code or second_bible_code in
 * the BIBLE preferences, then returns RESULT_OK. Codes and names are parallel lists in config
 * order, so a row's position picks its code.
 */
package com.jalbeza.bible;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalbeza.audio.AudioLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the first (extra index 0) or the second bible (index 1, which may also be none).
 */
public class BibleVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int index = getIntent().getIntExtra("index", 0);
        final String key = index == 0 ? "first_bible_code" : "second_bible_code";
        final List<String> codes = new ArrayList<>(AudioLink.bibleMap.keySet());
        List<String> names = new ArrayList<>();
        for (String code : codes) {
            names.add(AudioLink.bibleMap.get(code).getName());
        }
        if (index == 1) {
            // A null code paired with None lets the second bible be cleared. Choosing it removes
            // the key instead of storing a value.
            codes.add(null);
            names.add("None");
        }
        setTitle(index == 0 ? "First Bible" : "Second Bible");
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
                if (codes.get(position) == null) {
                    editor.remove(key);
                } else {
                    editor.putString(key, codes.get(position));
                }
                // commit writes synchronously, so the preference is saved before the result goes
                // back to the caller.
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(listView);
    }
}
