/*
 * Builds a ten-column grid of one-based episode numbers from the shared episode list and starts it
 * at the entry whose index the intent names. It hands the picked episode's own index back to the
 * caller, then closes.
 */
package com.alnolia.tv.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;

/**
 * Episode grid over the static episodeList the caller sets. A pick returns the episode's index
 * under key_select_pos, with the "from" extra as the result code.
 */
public class EpisodesSelectDialogActivity extends Activity {
    public static EpisodeList episodeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null list or array shows an empty grid, but each entry of a non-null array must itself
        // be non-null.
        final Episode[] episodes = episodeList != null && episodeList.episodes != null ? episodeList.episodes : new Episode[0];
        int selected = getIntent().getIntExtra("key_select_pos", -1);
        String[] labels = new String[episodes.length];
        // Stays 0 when no episode has the requested index, e.g. key_select_pos missing (-1), so
        // the grid starts at the first entry.
        int selectedPosition = 0;
        for (int i = 0; i < episodes.length; i++) {
            labels[i] = String.valueOf(episodes[i].index + 1);
            if (episodes[i].index == selected) {
                selectedPosition = i;
            }
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(10);
        grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        grid.setSelection(selectedPosition);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Returns the episode's index field, not the grid position: for episodes with
                // indexes 0, 2 and 5, a click at position 2 returns 5.
                data.putExtra("key_select_pos", episodes[position].index);
                setResult(getIntent().getIntExtra("from", RESULT_OK), data);
                finish();
            }
        });
        setContentView(grid);
    }
}
