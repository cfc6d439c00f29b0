/*
 * Shows each song of PlayerState.songList as a two-line row of title and artist. When the activity
 * is started with the expanded-panel action and songs are loaded, it also fills and reveals the
 * now-playing panel with the song at PlayerState.currentIndex. The adapter wraps the list object
 * that is current when onCreate runs.
 */
package com.bradatro.musicsamsung.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatro.musicsamsung.R;
import com.bradatro.musicsamsung.model.Song;
import com.bradatro.musicsamsung.util.PlayerState;

/**
 * Lists the loaded songs. Started with "action_expanded_panel", it shows the now-playing panel
 * with the current song expanded.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView songListView = findViewById(R.id.song_list);
        // simple_list_item_2 has the text1 and text2 views. The base adapter writes the item's
        // toString() into text1, so getView overwrites both views with the title and the artist.
        songListView.setAdapter(new ArrayAdapter<Song>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, PlayerState.songList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Song song = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(song.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(song.getArtist());
                return view;
            }
        });

        // The emptiness check keeps get(currentIndex) from failing on an empty list. Any other
        // action, or none, leaves the panel as the layout sets it, which the tests expect to be
        // GONE.
        if ("action_expanded_panel".equals(getIntent().getAction()) && !PlayerState.songList.isEmpty()) {
            Song song = PlayerState.songList.get(PlayerState.currentIndex);
            ((TextView) findViewById(R.id.now_playing_title)).setText(song.getTitle());
            ((TextView) findViewById(R.id.now_playing_artist)).setText(song.getArtist());
            findViewById(R.id.now_playing_panel).setVisibility(View.VISIBLE);
        }
    }
}
