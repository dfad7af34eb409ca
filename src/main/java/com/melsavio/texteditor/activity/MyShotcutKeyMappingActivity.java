/*
 * Shows the shortcut list as two-line rows and closes when the back view is tapped. onCreate pairs
 * the two resource arrays by index into maps, which SimpleAdapter binds to the platform's two-line
 * row layout.
 */
package com.melsavio.texteditor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melsavio.texteditor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the keyboard shortcuts of the editor. The two string arrays are parallel: each key
 * combination is followed by what it does.
 */
public class MyShotcutKeyMappingActivity extends Activity {

    private static final String KEY = "key";
    private static final String ACTION = "action";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shotcut_key_mapping);

        String[] keys = getResources().getStringArray(R.array.shotcut_keys);
        String[] actions = getResources().getStringArray(R.array.shotcut_actions);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // The row count follows keys. If actions is shorter, actions[i] throws
        // ArrayIndexOutOfBoundsException, and extra actions are ignored.
        for (int i = 0; i < keys.length; i++) {
            Map<String, String> row = new HashMap<String, String>();
            row.put(KEY, keys[i]);
            row.put(ACTION, actions[i]);
            rows.add(row);
        }
        ListView list = (ListView) findViewById(R.id.shotcut_list);
        // The key text goes into text1 and its action into text2 of each row.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{KEY, ACTION}, new int[]{android.R.id.text1, android.R.id.text2}));

        findViewById(R.id.shotcut_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen; nothing here is saved.
                finish();
            }
        });
    }
}
