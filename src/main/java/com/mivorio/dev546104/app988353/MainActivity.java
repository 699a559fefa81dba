/*
 * Fills a list with the titles from one string array and opens the activity whose class name sits
 * at the same position in a second array, so the two arrays must keep the same order and length.
 */
package com.mivorio.dev546104.app988353;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by title and opens the chosen one. It is every screen's parent.
 */
public class MainActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
        ListView list = (ListView) findViewById(R.id.screens);
        final String[] classes = getResources().getStringArray(R.array.launcher_classes);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the class-name array directly, and setClassName looks the
                // class up in this app's package, so each entry must be a fully qualified activity
                // class of this app.
                startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
