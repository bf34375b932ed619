/*
 * Builds a one-column list whose rows come from the intent extras and the shared CaptionManager.
 * Each row's label and action object sit at the same index in two lists, so a click position
 * indexes both. The click handler tells actions apart by kind: one of two string markers compared
 * by reference, a boxed profile number, or else a caption. An episode choice goes through a second
 * activity, and onActivityResult passes its result back.
 */
package com.alnolia.tv.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnolia.tv.data.VideoCaption;
import com.alnolia.tv.data.VideoCaptionList;
import com.alnolia.tv.detail.EpisodesSelectDialogActivity;
import com.alnolia.tv.player.caption.CaptionManager;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's menu: episodes, the qualities of the playing part, the captions of the video and
 * the caption delay. A choice of episode or quality returns 1000 (key_select_pos,
 * initial_profile_index), the delay returns 1002; a caption is loaded here.
 */
public class PlayerMenuActivity extends Activity {
    /**
     * Indexed by profile value minus one, so only profiles 1 to 4 have a name; the loop below
     * skips any other value.
     */
    private static final int[] PROFILE_NAMES = {
            R.string.profile_smooth, R.string.profile_base, R.string.profile_high, R.string.profile_super
    };

    /**
     * Entry i is what a click on row i does. Rows are only added through add, which keeps this
     * list and labels the same size.
     */
    private final List<Object> actions = new ArrayList<Object>();
    private final List<String> labels = new ArrayList<String>();

    /**
     * Both markers are compared with == in the click handler, so an action must be this very
     * object. An equal string built elsewhere would reach the caption branch instead.
     */
    private static final String EPISODES = "episodes";
    private static final String CAPTION_DELAY = "caption_delay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final int episodeIndex = intent.getIntExtra("key_select_pos", -1);
        int profile = intent.getIntExtra("initial_profile_index", 0);
        // A missing extra counts as 0, so the episodes row only appears when the caller reports
        // more than one episode.
        if (intent.getIntExtra("episode_count", 0) > 1) {
            add(getString(R.string.player_menu_episodes), EPISODES);
        }
        int[] profiles = intent.getIntArrayExtra("profiles");
        if (profiles != null) {
            // Walks the array from its end, so rows appear in reverse of the caller's order. For
            // example, [1, 3] lists profile 3 before profile 1. The profile equal to the current
            // one gets a check mark.
            for (int i = profiles.length - 1; i >= 0; i--) {
                if (profiles[i] >= 1 && profiles[i] <= 4) {
                    String name = getString(PROFILE_NAMES[profiles[i] - 1]);
                    add(getString(R.string.player_menu_quality, name) + (profiles[i] == profile ? " √" : ""), profiles[i]);
                }
            }
        }
        final CaptionManager captionManager = CaptionManager.getInstance(this);
        VideoCaptionList captionList = captionManager.captionList;
        // The caption rows, the off row and the delay row all need a caption list in the manager.
        if (captionList != null && captionList.sublist != null) {
            for (VideoCaption caption : captionList.sublist) {
                add(getString(R.string.player_menu_caption, caption.sname) + (caption.isSelected ? " √" : ""), caption);
            }
            if (captionManager.selectedCaption != null) {
                // A caption without a file name turns the captions off.
                add(getString(R.string.player_menu_caption_off), new VideoCaption());
            }
            add(getString(R.string.player_menu_caption_delay), CAPTION_DELAY);
        }
        if (actions.isEmpty()) {
            // Nothing to offer, as for a local file without captions: no menu opens.
            finish();
            return;
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setSelector(R.drawable.menu_item_bg);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object action = actions.get(position);
                if (action == EPISODES) {
                    Intent episodes = new Intent(PlayerMenuActivity.this, EpisodesSelectDialogActivity.class);
                    episodes.putExtra("key_select_pos", episodeIndex);
                    episodes.putExtra("from", 1000);
                    // Returns without finish, so this menu stays open until the episode dialog
                    // answers.
                    startActivityForResult(episodes, 1000);
                    return;
                } else if (action == CAPTION_DELAY) {
                    setResult(1002);
                } else if (action instanceof Integer) {
                    Intent data = new Intent();
                    data.putExtra("key_select_pos", episodeIndex);
                    data.putExtra("initial_profile_index", (Integer) action);
                    setResult(1000, data);
                } else {
                    // Caption rows set no result, so the player gets the default result code; the
                    // choice takes effect through the shared manager.
                    captionManager.loadCurrentCaption((VideoCaption) action, new CaptionManager.CaptionStateListener() {
                        @Override
                        public void onStateChanged(CaptionManager.LoadState state) {
                            // CaptionTextView reads the state from the manager itself.
                        }
                    });
                }
                // Reached by every branch except the episodes one.
                finish();
            }
        });
        setContentView(listView);
    }

    private void add(String label, Object action) {
        labels.add(label);
        actions.add(action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen episode is handed on to the player.
        if (resultCode == 1000) {
            // Any other result code, such as a cancelled dialog, leaves the menu open for another
            // choice.
            setResult(resultCode, data);
            finish();
        }
    }
}
