package com.mivorio.dev137436.app300438;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the radio screens by their titles, and a tap opens one. The screens are
 * the parallel arrays R.array.radio_screen_classes and R.array.radio_screen_titles; the class is
 * looked up by its name when the entry is tapped.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.radio_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClassName(this, getResources().getStringArray(R.array.radio_screen_classes)[position]);
        startActivity(intent);
    }
}
