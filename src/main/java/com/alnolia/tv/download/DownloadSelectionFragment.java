/*
 * Builds the download selection screen for a shared episode list: onCreate takes the list from the
 * DownloadState singleton, drops advance episodes, groups the rest into pages of ten and picks a
 * starting profile, and onCreateView lays out the episode pages, profile buttons and storage
 * buttons. Episode clicks, profile clicks and storage scans all feed one running state, the
 * checked episodes and their totalSize at the current profile, which decides which storage volumes
 * can be chosen and whether the download button is enabled. The storage listener is added in
 * onResume and removed in onPause, and onDestroy clears the shared DownloadState.
 */
package com.alnolia.tv.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.download.storage.StorageManager;
import com.alnolia.tv.download.storage.StorageVolume;
import com.alnolia.tv.player.ProfileHolder;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.EpisodeUtil;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.tv.util.ViewUtils;
import com.viewpagerindicator.CustomWidthTabPageIndicator;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadSelectionFragment extends Fragment implements View.OnClickListener, EpisodeSelectionFragment.EpisodeClickListener{
    Logger logger = Logger.getLogger(DownloadSelectionFragment.class.getName());
    private Episode[] episodes;
    /**
     * Maps each episode's index field to the episode; page titles and the first/last-episode
     * checks look episodes up here by that index, not by array position.
     */
    private SparseArray<Episode> episodeMap;
    private ViewPager viewPager;
    /**
     * One entry per tab page; key 0 holds the page's first episode position and key 1 its last,
     * both inclusive.
     */
    private ArrayList<SparseIntArray> pageRanges = null;
    private TextView episodeTitle;
    private CustomWidthTabPageIndicator tabIndicator;
    private int episodeCount;
    /**
     * Number of pages the adapter reports: ten episodes per page, plus one partial page for any
     * remainder.
     */
    private int pageCount;
    private View rootView;
    private Button downloadButton;
    private boolean profileFlag = false;
    private StorageSelector storageSelector;
    private StorageManager storageManager;
    private StorageManager.Listener storageListener;
    /**
     * Episodes chosen for download, without duplicates; it is also passed to every page fragment
     * under the checked_infos key.
     */
    private ArrayList<Episode> checkedEpisodes = new ArrayList<Episode>();
    /**
     * Set false only when the single-episode layout finds its episode already downloaded; the
     * button then keeps its downloaded label.
     */
    private boolean downloadEnabled = true;
    private boolean hasTabs = true;
    private EpisodeList episodeList;
    private View profileLayout;
    /**
     * Kept equal to the summed getSizeByProfile(profile) of checkedEpisodes: addEpisode adds,
     * deselection subtracts, and a profile click recomputes it. Storage eligibility and the button
     * label both read it.
     */
    private long totalSize;
    /**
     * Profile numbers available across all episodes, in HashSet iteration order.
     */
    private List<Integer> profiles;
    /**
     * Chosen profile number; the profile button tags hold the same values, 1 for the 360p button
     * up to 4 for the 1080p button.
     */
    private int profile;
    private Button profile360Button;
    private Button profile480Button;
    private Button profile720Button;
    private Button profile1080Button;
    private ArrayList<Button> profileButtons;
    private boolean profileFocusable = true;
    private ViewGroup storageContainer;
    private TextView storageTitle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The episode list must be placed in DownloadState before this fragment is created;
        // onDestroy clears it again.
        DownloadState state = DownloadState.getInstance();
        episodeList = state.episodeList;
        storageManager = StorageManager.peekInstance();
        storageSelector = new StorageSelector();
        storageListener = new StorageManager.Listener() {
            @Override
            public void onStateChanged(StorageManager.State state) {
                // Only a finished scan is acted on, and only once the storage row exists; post
                // runs the rebuild on the main thread through the view's message queue, whatever
                // thread delivers the callback.
                if (state == StorageManager.State.SCANNED && storageContainer != null) {
                    storageContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshStorages();
                        }
                    });
                }
            }
        };
        // A null list leaves episodes, episodeMap and pageRanges null and pageCount at 0.
        if (episodeList != null) {
            episodes = getEpisodes(episodeList);
            if(episodes != null) {
                episodeCount = episodes.length;
                buildPages();
            }
        }
        
        // The available profiles are the union over every part of every episode. The loop is
        // skipped when episodes is null.
        Set<Integer> set = new HashSet<Integer>();
        if (episodes != null) {
            for (Episode episode : episodes) {
                for (Episode.Part part : episode.parts) {
                    set.addAll(part.getProfiles());
                }
            }
        }
        profiles = new ArrayList<Integer>();
        profiles.addAll(set);
        
        // Profile choice reads only the first part of the first episode. With zero non-advance
        // episodes no profile is chosen here.
        if (episodes != null && episodes.length > 0) {
            Episode firstEpisode = episodes[0];
            Episode.Part fistPart = firstEpisode.getPartByIndex(0);
            
            PlayerSettings settings = PlayerSettings.getInstance(getActivity());
            profile = settings.getInt("download_profile");
            ProfileHolder profileSelector = new ProfileHolder(getActivity(), fistPart.getURLS());
            // A stored value of 0 means no saved preference. That value, or one the first part cannot
            // serve, falls back to the part's highest profile.
            if (profile == 0 || !profileSelector.hasProfile(profile)) {
                profile = profileSelector.getHighestUrl().profile;
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so scan results only arrive while the fragment is
        // resumed.
        storageManager.addListener(storageListener);
    }
    
    /**
     * Returns the non-advance episodes in list order; for example, 12 episodes with 2 marked
     * advance give an array of 10. A null or empty source returns null, while a list of only
     * advance episodes returns an empty array.
     */
    private Episode[] getEpisodes(EpisodeList episodeList){
        Episode[] allEpisodes = null;
        ArrayList<Episode> tempList = new ArrayList<Episode>();
        if (episodeList.episodes != null && episodeList.episodes.length > 0) {
            for (Episode ep : episodeList.episodes) {
                if (!ep.advance) {
                    tempList.add(ep);
                }
            }
            allEpisodes = new Episode[tempList.size()];
            tempList.toArray(allEpisodes);
        }
        
        return allEpisodes;
    }
    
    /**
     * Splits episode positions into pages of ten. For 23 episodes, pageCount starts at 2 with
     * ranges 0-9 and 10-19; the remainder adds 20-22 and pageCount becomes 3. Twenty episodes give
     * exactly 2 pages, and 0 episodes give none.
     */
    private void buildPages(){
        episodeMap = new SparseArray<Episode>();
        for (Episode ep : episodes) {
            episodeMap.put(ep.index, ep);
        }
        pageRanges = new ArrayList<SparseIntArray>();
        pageCount = episodeCount/10;
        if (pageCount > 0) {
            for (int i = 0; i < pageCount; i++) {
                SparseIntArray indexRange = new SparseIntArray();
                indexRange.put(0, i*10);
                indexRange.put(1, i*10+9);
                pageRanges.add(indexRange);
            }
        }
        
        if (episodeCount%10 != 0) {
            SparseIntArray indexRange = new SparseIntArray();
            indexRange.put(0, pageCount*10);
            indexRange.put(1, episodeCount-1);
            pageRanges.add(indexRange);
            pageCount += 1;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_downlaod_selection, null);
        downloadButton = (Button) rootView.findViewById(R.id.bt_download);
        downloadButton.setOnClickListener(this);
        rootView.findViewById(R.id.bt_cancel).setOnClickListener(this);
        storageContainer = (ViewGroup) rootView.findViewById(R.id.ll_storage_container);
        storageTitle = (TextView) rootView.findViewById(R.id.tv_storage_list_title);
        rootView.findViewById(R.id.hsv_storage_scroll).setFocusable(false);
        
        View tabLayout = rootView.findViewById(R.id.episodes_select_layout);
        episodeTitle = (TextView)rootView.findViewById(R.id.detail_tv_episode_title);
        // A list with displayType2 of 3 and exactly one episode skips the pager: that episode is
        // checked at once, and if it is already downloaded the button is disabled with the
        // downloaded label.
        if (episodeList != null && episodeList.displayType2 == 3 && episodeCount == 1) {
            hasTabs = false;
            addEpisode(episodes[0]);
            if (EpisodeUtil.isDownloaded(episodes[0], 0)) {
                downloadEnabled = false;
                downloadButton.setText(R.string.downloaded);
            }
            tabLayout.setVisibility(View.GONE);
            episodeTitle.setVisibility(View.GONE);
        } else {
            hasTabs = true;
            tabLayout.setVisibility(View.VISIBLE);
            viewPager = (ViewPager)rootView.findViewById(R.id.pager);
            viewPager.setNextFocusDownId(R.id.indicator);
            EpisodePagerAdapter adapter = new EpisodePagerAdapter(getFragmentManager());
            viewPager.setAdapter(adapter);
            
            tabIndicator = (CustomWidthTabPageIndicator) rootView.findViewById(R.id.indicator);
            tabIndicator.setNextFocusUpId(R.id.pager);
            // row is the count of full ten-episode pages, for example 2 for 23 episodes.
            int row = episodeCount/10;
            tabIndicator.setViewPager(viewPager, row);
        }
        
        profileLayout = rootView.findViewById(R.id.profile_select_layout);
        profile360Button = ViewUtils.findButton(profileLayout, R.id.profile_btn_360p);
        profile480Button = ViewUtils.findButton(profileLayout, R.id.profile_btn_480p);
        profile720Button = ViewUtils.findButton(profileLayout, R.id.profile_btn_720p);
        profile1080Button = ViewUtils.findButton(profileLayout, R.id.profile_btn_1080p);
        
        profileButtons = new ArrayList<Button>();
        profileButtons.add(profile360Button);
        profileButtons.add(profile480Button);
        profileButtons.add(profile720Button);
        profileButtons.add(profile1080Button);
        for (Button button : profileButtons) {
            button.setOnClickListener(profileClickListener);
        }
        
        // Only profiles present in profiles get a visible button, tagged with its profile number;
        // profileClickListener and updateProfileSelection read that tag.
        for (int i = 0; i < profiles.size(); i++) {
            Integer profile = profiles.get(i);
            switch (profile) {
                case 1:{
                    profile360Button.setTag(profile);
                    profile360Button.setVisibility(View.VISIBLE);
                    break;
                }
                case 2:{
                    profile480Button.setTag(profile);
                    profile480Button.setVisibility(View.VISIBLE);
                    break;
                 }
                case 3:{
                    profile720Button.setTag(profile);
                    profile720Button.setVisibility(View.VISIBLE);
                    break;
                }
                case 4:{
                    profile1080Button.setTag(profile);
                    profile1080Button.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        
        // Storage buttons are built after any preselected episode, so the default storage choice
        // is made against the final totalSize, and updateDownloadButton then sees that choice.
        updateProfileSelection();
        refreshStorages();
        updateDownloadButton();
        
        return rootView;
    }
    
    /**
     * Rebuilds one StorageButton per volume, tagged with its StorageVolume. A fresh storageViews
     * list drops the previous selection, so updateStorageFocus picks the default again.
     */
    private void refreshStorages() {
        if(storageContainer != null) {
            storageContainer.removeAllViews();
            storageSelector.storageViews = new ArrayList<StorageButton>();
            List<StorageVolume> volumes = storageManager.getVolumes();
            for (int i = 0; i < volumes.size(); ++i) {
                StorageVolume volume = volumes.get(i);
                StorageButton storageButton = new StorageButton(getActivity());
                storageButton.setStorageInfo(volume);
                storageButton.setTag(volume);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
                        R.dimen.download_selection_storage_width),
                        getResources().getDimensionPixelSize(R.dimen.download_selection_profile_height));
                // Every button after the first gets a left margin as spacing.
                if (i > 0) {
                    params.leftMargin = getResources().getDimensionPixelSize(
                            R.dimen.download_profile_select_item_layout_marginRight);
                }
                storageContainer.addView(storageButton, params);
                
                if (!storageSelector.storageViews.contains(storageButton)) {
                    storageSelector.storageViews.add(storageButton);
                    storageButton.setOnClickListener(storageSelector.clickListener);
                }
            }
            
            updateStorageFocus();
        }
    }
    
    /**
     * Volumes whose free space does not exceed totalSize become unfocusable and lose any
     * selection. If nothing is then selected, the first volume that fits is selected; when none
     * fits, no storage stays selected and updateDownloadButton keeps the button disabled.
     */
    private void updateStorageFocus() {
        for (int i = 0; i < storageContainer.getChildCount(); i++) {
            Button button = (Button) storageContainer.getChildAt(i);
            boolean canFocus = hasEnoughSpace((StorageVolume) button.getTag());
            button.setFocusable(canFocus);
            if (!canFocus) {
                button.setSelected(canFocus);
            }
        }
        
        if (storageSelector.getSelectedView() == null) {
            for (int i = 0; i < storageContainer.getChildCount(); i++) {
                Button button = (Button) storageContainer.getChildAt(i);
                if (hasEnoughSpace((StorageVolume) button.getTag())) {
                    button.setSelected(true);
                    updateStorageTitle();
                    break;
                }
            }
        }
    }
    
    /**
     * Appends the external-storage warning in parentheses when the selected volume is removable;
     * with no selection, the plain title is shown.
     */
    private void updateStorageTitle() {
        View selectedView = storageSelector.getSelectedView();
        String title = getString(R.string.download_selection_storage_title);
        boolean inEternal = false;
        if (selectedView != null) {
            StorageVolume volume = (StorageVolume) selectedView.getTag();
            if (volume.removable) {
                inEternal = true;
            }
        }
        
        if (inEternal) {
            title += "(" + getString(R.string.download_to_external_storage_warning) + ")";
        }
        storageTitle.setText(title);
    }
    
    /**
     * Selects only the visible button whose tag equals profile; the visibility test runs first, so
     * the tags of hidden buttons are never unboxed.
     */
    private void updateProfileSelection() {
        for (Button profileButton : profileButtons) {
            if (profileButton.getVisibility() != View.VISIBLE ||
                    profile != (Integer) profileButton.getTag()) {
                profileButton.setSelected(false);
            } else {
                profileButton.setSelected(true);
            }
        }
    }
    
    /**
     * Index of the last clicked episode, -1 until the first click; isFirstEpisode and
     * isLastEpisode read it.
     */
    private int currentEpisodeIndex = -1;  
    
    @Override
    public final void onEpisodeClick(Button button, int item, boolean isChecked) {
        currentEpisodeIndex = item;
        Episode episode = episodeMap.get(item);
        String title = getString(R.string.download_selection_episode_title);
        if (episode != null && !TextUtils.isEmpty(episode.title)) {
            title += " (" + episode.title + ")";
        }
        // Compares before setting, so repeated clicks on the same episode do not reset the text.
        if (!TextUtils.equals(title, episodeTitle.getText())) {
            episodeTitle.setText(title);
        }
        if(isChecked) {
            Episode clickedEpisode = episodeMap.get(item);
            if (!EpisodeUtil.isDownloaded(clickedEpisode, 0)) {
                if (checkedEpisodes.contains(clickedEpisode)) {
                    if (checkedEpisodes.contains(clickedEpisode)) {
                        checkedEpisodes.remove(clickedEpisode);
                        // Subtracts at the current profile, matching how addEpisode and
                        // profileClickListener build totalSize.
                        totalSize -= clickedEpisode.getSizeByProfile(profile);
                        updateDownloadButton();
                        updateStorageFocus();
                    }
                    button.setSelected(false);
                } else {
                    button.setSelected(true);
                    addEpisode(clickedEpisode);
                }
            }
            
            updateDownloadButton();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_download:
            StorageVolume storageVolume = null;
            
            // With no storage selected, getSelectedView returns null; the resulting exception,
            // like a tag of another type, is caught and leaves storageVolume null, so the click
            // does nothing.
            try {
                View storageSelectedView = storageSelector.getSelectedView();
                storageVolume = (StorageVolume) storageSelectedView.getTag();
            } catch(Exception e) {
            }
            
            if (storageVolume == null) {
                return;
            }
            // Space is checked again against totalSize at click time; a shortfall opens the
            // warning activity and nothing is queued.
            if (!hasEnoughSpace(storageVolume)) {
                showWarning();
                return;
            }
            
            // Each checked episode is queued at the chosen profile with the selected volume's
            // path. A result of 3 shows the warning and skips the remaining episodes, and the
            // activity finishes either way.
            for (Episode episode : checkedEpisodes) {
                DownloadEngine.setDownloadPath(storageVolume.getDownloadPath());
                int result = EpisodeUtil.startDownload(episodeList, episode, profile, getActivity().getApplicationContext());
                if (result == 3) {
                    showWarning();
                    break;
                }
            }
            getActivity().finish();
            break;
        case R.id.bt_cancel:
            getActivity().finish();
            break;
        default:
            break;
        }
    }
    
    /**
     * The comparison is strictly greater: a volume with exactly totalSize bytes free does not
     * qualify, and with nothing checked any volume with at least one free byte does.
     */
    private boolean hasEnoughSpace(StorageVolume volume) {
        return (volume.getAvailableBytes() > totalSize);
    }
    
    private void showWarning() {
        Intent intent = new Intent(getActivity(), WarningDialogActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        storageManager.removeListener(storageListener);
    }
    
    @Override
    public void onDestroy() {
        // Clears the shared state, so the episode list handed in through onCreate does not outlive
        // this fragment.
        super.onDestroy();
        if (DownloadState.instance != null) {
            DownloadState.instance.episodeList = null;
            DownloadState.instance = null;
        }
    }
    
    /**
     * Duplicates are ignored, so totalSize counts each episode once.
     */
    private void addEpisode(Episode episode) {
        if (!checkedEpisodes.contains(episode)) {
            checkedEpisodes.add(episode);
            totalSize += episode.getSizeByProfile(profile);
            updateDownloadButton();
            updateStorageFocus();
        }
    }
    
    /**
     * Creates one EpisodeSelectionFragment for each entry of pageRanges.
     */
    final class EpisodePagerAdapter extends FragmentPagerAdapter {

        public EpisodePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int index) {
            // Each page receives its inclusive position range, the whole episode list, profileFlag
            // and the checked episodes as arguments.
            Bundle args = new Bundle(); 
            args.putInt("start", pageRanges.get(index).get(0));
            args.putInt("end", pageRanges.get(index).get(1));
            args.putSerializable("episodelist", episodeList);
            args.putBoolean("bool_profile", profileFlag);
            args.putSerializable("checked_infos", checkedEpisodes);
            Fragment fragment = Fragment.instantiate(getActivity(), EpisodeSelectionFragment.class.getName(), args);
            ((EpisodeSelectionFragment)fragment).setEpisodeClickListener(DownloadSelectionFragment.this);
            ((EpisodeSelectionFragment)fragment).setDownKeyListener(new EpisodeSelectionFragment.OnDownKeyListener() {
                @Override
                public void onDownKey() {
                    // The down key on a page moves focus to the tab of the page currently shown.
                    int currentPage = viewPager.getCurrentItem();
                    tabIndicator.requestTabFocus(currentPage);
                }
            });
            return fragment;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
        
        /**
         * Ids equal the position; FragmentPagerAdapter uses the id to find an existing fragment
         * for a page.
         */
        public final long getItemId(int position) {
            return position;
        }
        
        @Override
        public final CharSequence getPageTitle(int position) {
            // Titles are one-based episode indexes taken from the range ends; for example, a range
            // whose episodes have indexes 10 and 19 reads 11-20.
            SparseIntArray indexRange = pageRanges.get(position);
            Episode start = episodeMap.get(indexRange.get(0));
            Episode end = episodeMap.get(indexRange.get(1));
            return new StringBuilder().append(start.index+1).append("-").append(end.index+1).toString();
        }
    }
    
    /**
     * The button is enabled and focusable only when downloading is allowed, at least one episode
     * is checked and a storage volume is selected.
     */
    private void updateDownloadButton() {
        boolean enable = downloadEnabled && checkedEpisodes != null 
                && checkedEpisodes.size() > 0 && storageSelector.getSelectedView() != null;
        
        downloadButton.setFocusable(enable);
        downloadButton.setEnabled(enable);
        if (downloadEnabled) {
            String title = getString(R.string.download);
            if (totalSize > 0) {
                // Above 1 GiB (1024*1024*1024 bytes), the size shows two decimals; otherwise it
                // shows none.
                title += "(" + AppUtils.formatSize(totalSize, totalSize > 1024*1024*1024 ? 2 : 0) + ")";
            }
            downloadButton.setText(title);
        }
    }
    
    /**
     * Switches the profile and recomputes totalSize from scratch, since each episode's size
     * depends on the profile. Storage eligibility and the button are then refreshed.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Integer selectedProfile = (Integer) v.getTag();
            profile = selectedProfile;
            updateProfileSelection();
            
            long totalSize = 0L;
            for (Episode episode : checkedEpisodes) {
                totalSize += episode.getSizeByProfile(profile);
            }
            DownloadSelectionFragment.this.totalSize = totalSize;
            updateStorageFocus();
            updateDownloadButton();
        }
    };
    
    /**
     * Maps the four profile button ids to profile numbers 1 to 4, and any other id to -1.
     */
    private static int profileToIndex(int buttonId) {
        final int p360 = 1;
        final int p480 = 2;
        final int p720 = 3;
        final int p1080 = 4;
        switch (buttonId) {
        case R.id.profile_btn_360p:
            return p360;
        case R.id.profile_btn_480p:
            return p480;
        case R.id.profile_btn_720p:
            return p720;
        case R.id.profile_btn_1080p:
            return p1080;
        }
        
        return -1;
    }
    
    /**
     * Checks, case by case, whether profiles holds a smaller profile number than the button's. It
     * returns false for 360p, checks for profile 1 with 480p and for profile 1 or 2 with 720p, and
     * for 1080p it only needs more than one profile. Unknown ids and an empty list give false.
     */
    public final boolean hasHigherProfile(int buttonId) {
        final int p360 = 1;
        final int p480 = 2;
        final int p720 = 3;
        final int p1080 = 4;
        int currentProfile = profileToIndex(buttonId);
        if (profiles != null && profiles.size() > 0 && currentProfile != -1) {
            switch (currentProfile) {
            case p360:
                return false;
            case p480:
                return profiles.contains(currentProfile - 1);
            case p720:
                return profiles.contains(p480) || profiles.contains(p360);
            case p1080:
                return profiles.size() > 1;
            }
        }
        
        return false;
    }
    
    /**
     * Mirror of hasHigherProfile for larger numbers: more than one profile for 360p, profile 3 or
     * 4 for 480p, profile 4 for 720p, and false for 1080p.
     */
    public final boolean hasLowerProfile(int buttonId) {
        final int p360 = 1;
        final int p480 = 2;
        final int p720 = 3;
        final int p1080 = 4;
        int currentProfile = profileToIndex(buttonId);
        if (profiles != null && profiles.size() > 0 && currentProfile != -1) {
            switch (currentProfile) {
            case p360:
                return profiles.size() > 1;
            case p480:
                return profiles.contains(p720) || profiles.contains(p1080);
            case p720:
                return profiles.contains(p1080);
            case p1080:
                return false;
            }
        }
        
        return false;
    }
    
    public final boolean requestTabFocus() {
        if (hasTabs && tabIndicator != null) {
            return tabIndicator.requestSelectTabFocus();
        } else {
            return false;
        }
    }
    
    public final boolean isTabMode() {
        return hasTabs;
    }
    
    /**
     * Focuses the button that matches the current profile; a profile outside 1 to 4 returns false.
     */
    public final boolean requestProfileFocus() {
        if (profileFocusable) {
            switch (profile) {
            case 1:
                return profile360Button.requestFocus();
            case 2:
                return profile480Button.requestFocus();
            case 3:
                return profile720Button.requestFocus();
            case 4:
                return profile1080Button.requestFocus();
            } 
        }
        
        return false;
    }
    
    public final boolean hasStorages() {
        if (storageManager != null) {
            List<StorageVolume> volumes = storageManager.getVolumes();
            if (volumes != null && volumes.size() > 0) {
                return true;
            }
        }
        return false;
    }
    
    public final void focusStorage() {
        if(storageSelector != null) {
            View storageSelectedView = storageSelector.getSelectedView();
            storageSelectedView.requestFocus();
        }
    }
    
    /**
     * With two or more storage buttons, returns whether the first focusable button sits after the
     * leftmost child. With fewer buttons, or none focusable, it returns true.
     */
    public final boolean isFirstStorage() {
        if(hasStorages() && storageContainer.getChildCount() > 1) {
            StorageButton focusableView = storageSelector.getFocusableView();
            if (focusableView != null) {
                int indexOfChild = storageContainer.indexOfChild(focusableView);
                return indexOfChild > 0;
            }
        }
        
        return true;
    }
    
    /**
     * Same scan as isFirstStorage, but returns whether the first focusable button sits before the
     * last child.
     */
    public final boolean isLastStorage() {
        if(hasStorages() && storageContainer.getChildCount() > 1) {
            StorageButton focusableView = storageSelector.getFocusableView();
            if (focusableView != null) {
                int indexOfChild = storageContainer.indexOfChild(focusableView);
                return indexOfChild < storageContainer.getChildCount() - 1;
            }
        }
        
        return true;
    }
    
    /**
     * updateDownloadButton sets both flags together, so this mirrors its enable decision.
     */
    public final boolean isDownloadEnabled() {
        return downloadButton.isEnabled() && downloadButton.isFocusable();
    }
    
    public final boolean isFirstEpisode() {
        Episode episode = episodeMap.get(currentEpisodeIndex);
        return episode != null && episode.index == 0;
    }
    
    /**
     * Compares against the map size minus one; for example, with 23 episodes indexed 0 to 22 the
     * last one is index 22.
     */
    public final boolean isLastEpisode() {
        Episode episode = episodeMap.get(currentEpisodeIndex);
        return episode != null && episode.index == (episodeMap.size()-1);
    }
    
    /**
     * Keeps a single selection among the storage buttons, using each button's selected flag as the
     * only record of it.
     */
    private final class StorageSelector {
        List<StorageButton> storageViews = new ArrayList<StorageButton>();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the previous selection first keeps at most one button selected;
                // clicking the button that is already selected leaves it selected.
                if (!v.isSelected()) {
                    View selectedView = StorageSelector.this.getSelectedView();
                    if (selectedView != null && selectedView != v) {
                        selectedView.setSelected(false);
                    }
                }
                v.setSelected(true);
                updateStorageTitle();
                updateDownloadButton();
            }
        };
        
        /**
         * Returns the first selected button in list order, or null.
         */
        private StorageButton getSelectedView() {
            for (StorageButton storageView : storageViews) {
                if (storageView.isSelected()) {
                    return storageView;
                }
            }
            return null;
        }
        
        /**
         * Returns the first focusable button, which after updateStorageFocus is the first volume
         * with enough space, or null.
         */
        private StorageButton getFocusableView() {
            for (StorageButton storageView : storageViews) {
                if (storageView.isFocusable()) {
                    return storageView;
                }
            }
            return null;
        }
    }
}
