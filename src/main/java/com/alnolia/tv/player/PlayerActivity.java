/*
 * Plays one video, either online or from local storage as chosen by the PLAY_MODE intent extra, in
 * a VideoView driven by a PlayerMediaController. openVideo resolves the play URL, picks the
 * decoder and display ratio, and shows a buffering overlay. preparedListener hides that overlay,
 * seeks to any saved position and starts a one-second ProgressTask, whose messages make
 * progressHandler show captions on the main thread. The position is saved through savePlayRecord
 * by a timer, on pause and on exit, and the flags loading, buffering and completed are shared
 * between these callbacks. errorListener reopens the same URL with the custom player when the
 * system player fails, and shows a reload overlay when the custom player fails.
 */
package com.alnolia.tv.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milevio.agent.Analytics;
import com.alnolia.data.MovieType;
import com.alnolia.data.local.LiXianRecord;
import com.alnolia.data.local.LiXianRecordDao;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.media.CustomMediaPlayer;
import com.alnolia.media.IMediaPlayer;
import com.alnolia.media.SystemMediaPlayer;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordSource;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.ReportAction;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RequestType;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.player.caption.Caption;
import com.alnolia.tv.player.caption.CaptionDelayDialog;
import com.alnolia.tv.player.caption.CaptionManager;
import com.alnolia.tv.player.caption.CaptionTextView;
import com.alnolia.tv.player.widget.PlayerMediaController;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.tv.util.ScreenUtils;
import com.alnolia.util.ConnectionHelper;
import com.alnolia.util.StringUtils;
import com.alnolia.widget.VideoView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cyvolio.kankan.tv.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity {

    static final Logger    logger              = Logger.getLogger(PlayerActivity.class.getName());
    /**
     * Read from the "bitrate" intent extra and copied into the online play record's resolution
     * only when it is not null.
     */
    private String         bitrate;
    private CaptionManager captionManager;
    private Handler        handler;
    /**
     * Refreshed from the caption delay dialog on every progress tick and added to currentSecond
     * before the caption lookup.
     */
    private int            captionOffset;
    private CaptionDelayDialog captionDialog;
    /**
     * Whole seconds of playback position, for example 65400 ms gives 65. ProgressTask writes it on
     * the timer thread and progressHandler reads it on the main thread.
     */
    public int currentSecond;
    /**
     * Created lazily by startProgressTimer and cancelled in onDestroy, so at most one progress
     * task runs for the life of the activity.
     */
    private Timer            progressTimer;
    private ViewGroup        rootView;
    private LinearLayout     firstBufferingLayout;
    private TextView         tipsText;
    private TextView         progressText;
    VideoView                videoView;
    private PlayerMediaController mediaController;
    private ImageView        logoImage;
    private ImageView        watermarkImage;
    RelativeLayout           errorTipsLayout;
    private LinearLayout     goBackLayout;
    private Button           reloadButton;
    private TextView         errorTipsText;
    CaptionTextView						 captionView;
    /**
     * Left null when PLAY_MODE is missing or is neither 0 nor 1, and in that case onCreate exits
     * before any view is set up.
     */
    private PlaySource       playSource;
    /**
     * True from showTips until onPrepared, until a buffering update reaches 100%, or until a
     * custom-player error. Buffering percentages are shown only while it is true.
     */
    private boolean          loading;
    private OnAudioFocusChangeListener audioFocusListener;
    private boolean          playingBeforePause;
    /**
     * Set by showBuffering for a fresh open and cleared for a quality change or by hideBuffering.
     * onPrepared seeks to a saved position only when it is true, so a quality switch does not jump
     * back to the record.
     */
    private boolean          buffering;
    /**
     * Guards the cleanup in onDestroy, because the headset receiver and the controller are only
     * set up when a play source was found.
     */
    private boolean          hasPlaySource;

    private int              wifiState;
    /**
     * Gets a save task on every onResume (first run after 30 s, then every 60 s) and is cancelled
     * only in onDestroy. Its tasks run savePlayRecord on the timer's own thread.
     */
    private Timer            recordTimer   = new Timer("save_play_record");

    private boolean          fromSpecialReferer   = false;

    /**
     * When true, a saved record stores the full duration as its position instead of the current
     * position. openVideo, the fallback in errorListener and onPrepared all reset it to false.
     */
    private boolean          completed            = false;
    
    /**
     * Period in milliseconds of ProgressTask, and so of caption updates.
     */
    private static final int PROGRESS_DELAY       = 1000;
    private static final int PROGRESS_UPDATE      = 1;

    private String           referer              = null;

    /**
     * Set by exitPlayer after its own save. The later save from onPause then skips the
     * offline-record branch, so that record is not written a second time after stopPlayback.
     */
    private boolean          exiting              = false;
    private String           posterUrl;
    
    /**
     * Posted ten seconds after each onResume and removed only in onDestroy, so the "video_play"
     * event fires only if the activity survives that long.
     */
    private Runnable reportPlayTask = new Runnable() {
        
        @Override
        public void run() {
            Analytics.onEvent(PlayerActivity.this, "video_play");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        // referer steers both the decoder policy in openVideo and which record store
        // savePlayRecord and onPrepared use.
        referer = getIntent().getStringExtra("referer");
        posterUrl = getIntent().getStringExtra("poster");
        bitrate = getIntent().getStringExtra("bitrate");
        if (referer != null) {
            fromSpecialReferer = referer.equals("106") || referer.equals("105") || referer.equals("108");
        }
        Intent intent = getIntent();
        playSource = null;
        if (intent != null) {
            // Mode 0 builds an online source from the shared PlayInfoProvider, and mode 1 builds a
            // local source from this intent. Any other value, including the -1 default, leaves
            // playSource null.
            int mode = intent.getIntExtra("PLAY_MODE", -1);
            switch (mode) {
            case 0:
                playSource = new OnlinePlaySource(PlayInfoProvider.getInstance());
                break;
            case 1:
                playSource = new LocalPlaySource(intent);
                break;
            }
        }

        if (playSource != null) {
            hasPlaySource = true;
        } else {
            hasPlaySource = false;
            // Returns before setContentView, so videoView and the other views stay null.
            // exitPlayer checks videoView for null, and onDestroy skips view cleanup because
            // hasPlaySource is false.
            exitPlayer();
            return;
        }

        rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.player, null);
        setContentView(rootView);

        logoImage = (ImageView) findViewById(R.id.player_video_iv_logo);
        // A VIP or special source swaps in the VIP logo; other sources keep the layout's default
        // image.
        if (logoImage != null && playSource != null && (playSource.isVip() || playSource.isSpecial())) {
            logoImage.setImageResource(R.drawable.player_video_iv_logo_vip);
        }

        errorTipsLayout = (RelativeLayout) findViewById(R.id.player_error_tips_layout);
        goBackLayout = (LinearLayout) findViewById(R.id.player_error_tips_goback_layout);
        reloadButton = (Button) findViewById(R.id.player_error_tips_reload_btn);
        errorTipsText = (TextView) findViewById(R.id.player_error_tips_tv);
        SpannableString spannableString = new SpannableString(errorTipsText.getText());
        // Colors the characters at indices 12 to 15 of the layout's error text. That text must be
        // at least 16 characters long, or setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(0xFF33B5E5), 12, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        errorTipsText.setText(spannableString);
        tipsText = (TextView) findViewById(R.id.player_tips);
        progressText = (TextView) findViewById(R.id.player_tv_progress);
        firstBufferingLayout = (LinearLayout) findViewById(R.id.player_video_rl_first_bufferring);
        // The first-buffering overlay gets the poster background before any video frame is
        // available.
        setBackground(firstBufferingLayout);

        videoView = (VideoView) findViewById(R.id.player_video_view);
        // The controller receives the same play source and reports buffering percentages to
        // bufferingListener.
        mediaController = new PlayerMediaController(this, playSource);
        mediaController.setOnBufferingListener(bufferingListener);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(errorListener);

        // On API 16 and above the navigation bar is hidden. On API 14 and 15 the system bars are
        // only dimmed, and only if the controller reports support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && PlayerMediaController.supportsSystemUi(this)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}

        watermarkImage = (ImageView) findViewById(R.id.player_watermark);
        captionView = (CaptionTextView) findViewById(R.id.captionTextView);
        videoView.setOnPreparedListener(preparedListener);
        
        // The reload button's key handling is delegated to EnterKeyListener with this activity.
        reloadButton.setOnKeyListener(new EnterKeyListener(this));
        goBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPlayer();
            }
        });

        // This listener and the one on goBackLayout set opposite styles, so whichever of the two
        // controls has focus looks pressed and the other looks plain.
        reloadButton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    reloadButton.setBackgroundResource(R.drawable.button_press);
                    reloadButton.setTextColor(Color.WHITE);
                    goBackLayout.setBackgroundResource(Color.TRANSPARENT);
                } else {
                    reloadButton.setBackgroundResource(R.drawable.button_def);
                    reloadButton.setTextColor(0xff50a5e0);
                    goBackLayout.setBackgroundResource(R.drawable.button_press);
                }
            }
        });

        goBackLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    reloadButton.setBackgroundResource(R.drawable.button_def);
                    reloadButton.setTextColor(0xff50a5e0);
                    goBackLayout.setBackgroundResource(R.drawable.button_press);
                } else {
                    reloadButton.setBackgroundResource(R.drawable.button_press);
                    reloadButton.setTextColor(Color.WHITE);
                    goBackLayout.setBackgroundResource(Color.TRANSPARENT);
                }
            }
        });

        // CaptionManager is a shared instance, so its video fields and listener must be set before
        // the caption list thread starts reading them.
        captionManager = CaptionManager.getInstance(this);

        if (playSource instanceof OnlinePlaySource) {
            EpisodeList episodeList = ((OnlinePlaySource) playSource).list;
            String movieId = episodeList.gcid;
            String cid = episodeList.cid;
            String title = episodeList.title;
            captionManager.videoFilename = title;
            captionManager.movieId = movieId;
            captionManager.videoSourceId = cid;
            captionManager.listener = new CaptionCallback(this);
            // Loads the caption list in the background
            captionManager.new CaptionListThread().start();
        }

        // openVideo runs before the headset receiver is registered and before the controller is
        // initialised.
        openVideo();
        playingBeforePause = false;
        // Unregistered in onDestroy under the hasPlaySource guard, which matches this registration
        // because it happens only after a source was found.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        PlayerMediaController.init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.onResume(this);
        Analytics.onEventBegin(this, "video_play");
        
        // The event fires only if the activity is not destroyed within the next 10 s.
        handler.postDelayed(reportPlayTask, 10000);
        
        // Focus is requested as transient on each resume, and the matching listener is abandoned
        // and cleared in onPause.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Both permanent and transient loss pause playback and resync the controller's
                    // play state. Gain and ducking are ignored, so playback does not resume by
                    // itself.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        mediaController.refresh();
                        mediaController.setPlaying(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                }
            }
        };
        int result = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            logger.debug("request audio focus success.");
        } else {
            logger.warn("request audio focus failed.");
        }

        ConnectionHelper.register(this);

        // isOnlinePlayMode reads the same intent extra here and in onPause, so the network
        // receiver is unregistered only if it was registered.
        if (isOnlinePlayMode()) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Calling showBuffering here sets buffering to true again, so the next onPrepared restores
        // the saved position.
        if (videoView.getCurrentState() == 0) {
            if (videoView.getTargetState() == 0) {
                showBuffering();
            }
        }

        if (playingBeforePause) {
            playingBeforePause = false;
        }
        videoView.start();

        // Runs on the recordTimer thread; for example, resuming and staying for three minutes
        // gives saves at 30 s, 90 s and 150 s.
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                savePlayRecord();
            }
        }, 30000, 60000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A duration of -1 counts as playing, as does a view that is actually playing.
        playingBeforePause = (videoView.getDuration() == -1) || videoView.isPlaying();
        videoView.pause();
        if (isOnlinePlayMode()) {
            unregisterReceiver(networkReceiver);
        }
        ConnectionHelper.unregister();
        if (audioFocusListener != null) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                logger.debug("abandon audio focus success.");
            } else {
                logger.debug("abandon audio focus failed.");
            }
            audioFocusListener = null;
        }
        // Saves before the analytics session ends; the save also runs when the activity is
        // finishing, because exitPlayer calls finish.
        savePlayRecord();
        Analytics.onEventEnd(this, "video_play");
        Analytics.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup of the controller, the headset receiver and the prepared listener runs only when
        // onCreate got past the source check.
        if (hasPlaySource) {
            PlayerMediaController.release();
            unregisterReceiver(headsetReceiver);
            playingBeforePause = false;
            videoView.setMediaplayerPreparedListener(null);
        }
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        
        // Clears the caption choice on the shared CaptionManager so the next playback does not
        // inherit it.
        CaptionManager.getInstance(this).selectedCaption = null;
        
        handler.removeCallbacks(reportPlayTask);
    }

    /**
     * 载入背景
     * @param view
     */
    private void setBackground(final View view) {
        // The application's cached poster wins. Otherwise the second of the three start-up poster
        // URLs is loaded asynchronously and set when it arrives. If there is no array of exactly
        // three entries or the URL is empty, no background is set.
        final Drawable background = ((TVKankanApplication) getApplication()).getPoster();
        if (background != null) {
            view.setBackgroundDrawable(background);
        } else {
            String[] backgroundInfo = PlayerSettings.getInstance(this).getStartUpPosterUrls();
            String backgroundUrl = null;
            if (backgroundInfo != null && backgroundInfo.length == 3) {
                backgroundUrl = backgroundInfo[1];
            }
            if (!StringUtils.isEmpty(backgroundUrl)) {
                ImageLoader.getInstance().loadImage(backgroundUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                        view.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                    }
                });
            }
        }
    }

    private String resolvePlayUrl(PlayUrl playUrl) {
        String videoPath = null;
        if (playUrl != null) {
            // A stored play_profile above zero overrides the profile of the URL before getUrl is
            // called.
            int profile = PlayerSettings.getInstance(getApplicationContext()).getInt("play_profile");
            logger.info("dana", "PreferenceManager profile = " + profile);
            if (profile > 0) {
                playUrl.setProfile(profile);
            }
            String url = playUrl.getUrl();
            if (url != null) {
                // The result depends on the URL. One containing the CDN host goes through the
                // local media server. An absolute path to an existing ".xv" file also goes through
                // that server, and another existing file is percent-encoded with slashes kept, so
                // "/sdcard/My Movie.mp4" becomes "/sdcard/My%20Movie.mp4". A missing file under
                // "/.movies/" is proxied, a missing file elsewhere gives null, and any other URL
                // passes through unchanged.
                if (url.contains("video-cdn.example")) {
                    videoPath = MediaServerManager.getInstance().toLocalUri(url).toString();
                } else if (url.startsWith("/")) {
                    File localFile = new File(url);
                    if (localFile.exists()) {
                        if (url.toLowerCase(Locale.US).endsWith(".xv")) {
                            videoPath = MediaServerManager.getInstance().toLocalUri(localFile).toString();
                        } else {
                            String encodeUrl = Uri.encode(url, "/");
                            videoPath = encodeUrl;
                        }
                    } else if (url.startsWith("/.movies/")) {
                        videoPath = MediaServerManager.getInstance().toLocalUri(localFile).toString();
                    }
                } else {
                    videoPath = url;
                }
            }
        }
        logger.debug("videoPath={}", videoPath);
        return videoPath;
    }

    public final boolean isLoading() {
        return loading;
    }

    public final void showBuffering() {
        // Marks a fresh load, so onPrepared will restore the saved position.
        showTips(getString(R.string.player_onloading));
        buffering = true;
    }

    private void showTips(String message) {
        // Without a source or play URL nothing changes, not even loading.
        if (playSource == null || playSource.getPlayUrl() == null) {
            return;
        }
        loading = true;
        firstBufferingLayout.setVisibility(View.VISIBLE);
        tipsText.setText(message);
        watermarkImage.setVisibility(View.GONE);
    }

    public final void showQualityChangeTips() {
        // Uses the same overlay as buffering, but clears buffering so onPrepared does not seek to
        // the saved record after a quality switch.
        showTips(getString(R.string.player_onChange_quality));
        buffering = false;
    }

    public final void openVideo() {
        if (playSource == null) {
            return;
        }

        PlayUrl playUrl = playSource.getPlayUrl();
        if (playUrl == null) {
            return;
        }

        // openVideo acts only while the view reports state 0, so calling it during playback does
        // nothing.
        if (videoView.getCurrentState() == 0) {
            String videoPath = resolvePlayUrl(playUrl);
            if (videoPath != null) {
                showBuffering();
                // A decoder setting of 1 selects the system player, and any other value selects
                // the custom player.
                int decoderSetting = PlayerSettings.getInstance(this).getDecoderProfile();
                logger.info("dana", "PreferenceManager decoderSetting = " + decoderSetting);
                if (decoderSetting == 1) {
                    videoView.setMediaPlayerImpl(SystemMediaPlayer.class);
                } else {
                    videoView.setMediaPlayerImpl(CustomMediaPlayer.class);
                }
                // Applied after the user setting, so the referer policy can force the system
                // player regardless of preference.
                if (!RefererPolicy.allowsDecoderSetting(referer)) {
                    videoView.setMediaPlayerImpl(SystemMediaPlayer.class);
                }

                int displayRatio = PlayerSettings.getInstance(getApplicationContext()).getProportionProfile();
                logger.info("dana", "PreferenceManager displayRatio = " + displayRatio);
                // Auto (0) and full screen (2) pass the screen size. Original, 4:3 and 16:9 pass 0
                // by 0, and a value outside 0 to 4 leaves the view's ratio unchanged.
                switch (displayRatio) {
                    case 0:
                        int screenWidth = ScreenUtils.getScreenWidth(this);
                        int screenHeight = ScreenUtils.getScreenHeight(this);
                        videoView.setDisplayRatio(DisplayRatio.DISPLAY_RATIO_AUTO.getRatio(), screenWidth, screenHeight);
                        break;
                    case 1:
                        videoView.setDisplayRatio(DisplayRatio.DISPLAY_RATIO_ORIGIN.getRatio(), 0, 0);
                        break;
                    case 2:
                        int width = ScreenUtils.getScreenWidth(this);
                        int height = ScreenUtils.getScreenHeight(this);
                        videoView.setDisplayRatio(DisplayRatio.DISPLAY_RATIO_FULLSCREEN.getRatio(), width, height);
                        break;
                    case 3:
                        videoView.setDisplayRatio(DisplayRatio.DISPLAY_RATIO_4TO3.getRatio(), 0, 0);
                        break;
                    case 4:
                        videoView.setDisplayRatio(DisplayRatio.DISPLAY_RATIO_16TO9.getRatio(), 0, 0);
                        break;
                }
                
                // Reset before the new path is set so a save during loading records the current
                // position, not the duration.
                completed = false;
                videoView.setVideoPath(videoPath);
                videoView.start();

            } else {
                // A URL that resolves to null, such as a missing local file outside "/.movies/",
                // shows a toast and closes the player.
                AppUtils.showToast(getApplicationContext(), "无法播放此视频", Toast.LENGTH_SHORT);
                exitPlayer();
            }
        }
    }

    /**
     * The reset comes first because openVideo proceeds only when getCurrentState() reports 0
     * afterwards.
     */
    final void reloadVideo() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView.reset();
        }
        openVideo();
    }

    /**
     * Passed to every record report; responses are ignored.
     */
    private RecordSyncManager.SyncCallback onlineRecordListener = new RecordSyncManager.SyncCallback() {
        @Override
        public void onResponse(RequestType type, OnlineRecordResponse response) {
        }
    };

    /**
     * Called from the record timer's thread, from onPause and from exitPlayer. Nothing is saved
     * when the intent's add_to_play_record extra is false. Otherwise referer "108" goes to the
     * offline store, a non-special online source to the play record store with a server report,
     * and a local source to the local store.
     */
    private void savePlayRecord() {
        if (shouldAddToPlayRecord()) {
            if (referer != null && referer.equals("108")) {
                if(!exiting){
                    LiXianRecordDao lixianRecordDao = new LiXianRecordDao(PlayerActivity.this);
                    User user = LoginManager.getInstance().getUser();
                    String uid = user != null ? user.id : null;
                    int position = 0;
                    String gcid = null;
                    if (playSource instanceof OnlinePlaySource) {
                        gcid = ((OnlinePlaySource) playSource).list.gcid;
                        // A completed play stores the duration, so a later restore can treat it as
                        // finished.
                        if (completed) {
                            position = videoView.getDuration();
                        } else {
                            position = videoView.getCurrentPosition();
                        }
                        logger.debug("saveRecord lixian timing,isCompletedState " + position + "-"+completed);
                    }
                    logger.debug("saveRecord lixian uid,gcid " + uid + "-" + gcid);
                    // Both a logged-in user id and the list's gcid are needed. Otherwise nothing
                    // is written, for example when no one is logged in.
                    if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(gcid)) {
                        lixianRecordDao.updateRecord(uid, gcid, position);
                        logger.debug("saveRecord lixian timing " + position);
                    }
                }
            } else if ((playSource instanceof OnlinePlaySource) && !playSource.isSpecial()) {
                MovieItem movieItem = ((OnlinePlaySource) playSource).current;
                // Short videos never get a play record.
                if (movieItem != null && !MovieType.isShortVideo(movieItem.listType)) {
                    PlayRecordDao playRecordDao = new PlayRecordDao(PlayerActivity.this);

                    PlayRecord record = playRecordDao.getBaseRecord(movieItem.listId, LoginManager.getInstance().isLoggedIn());
                    // When the stored record is for the same episode and part and the view reports
                    // no duration, the save is skipped so a cancelled start does not overwrite the
                    // stored position with zero.
                    if (!record.isNewRecord() && record.index == movieItem.episode.index
                                    && record.partindex == movieItem.partIndex && videoView.getDuration() <= 0) {
                        // If getDuration return 0, current play maybe canceled, just return.
                        return;
                    }
                    record.index = movieItem.episode.index;
                    record.partindex = movieItem.partIndex;
                    record.movietitle = movieItem.title;
                    record.type = movieItem.listType;
                    
                    if (completed) {
                        record.movietiming = videoView.getDuration();
                    } else {
                        record.movietiming = videoView.getCurrentPosition();
                    }
                    record.devicetype = "tv";
                    record.productid = movieItem.productId;
                    record.movielength = videoView.getDuration();
                    record.playtime = playRecordDao.getCurrentTimestamp();
                    record.subid = movieItem.part.id;
                    record.isOnline = LoginManager.getInstance().isLoggedIn() ? 1 : 0;
                    if(posterUrl != null){
                        record.verbigposter = posterUrl;
                    }
                    if(bitrate != null){
                        record.resolution = bitrate;
                    }
                    // A product id above zero marks the record as charged, for example 42 gives 1
                    // and 0 gives 0.
                    record.charge = record.productid > 0 ? 1 : 0;
                    playRecordDao.save(record);
                    // Saved locally first and then reported as an online play record.
                    RecordSyncManager.getInstance().reportRecord(PlayerActivity.this, RecordType.PLAY_RECORD, record,
                                    ReportAction.REPORT, RecordSource.ONLINE, onlineRecordListener);
                    logger.info("save play record. record={}", record);
                }
            } else if (playSource instanceof LocalPlaySource) {
                LocalFileItem fileItem = ((LocalPlaySource) playSource).item;
                if (fileItem != null) {
                    LocalPlayRecordDao localPlayRecordDao = new LocalPlayRecordDao(PlayerActivity.this);
                    LocalPlayRecord record = localPlayRecordDao.getLocalPlayRecord(fileItem.url);
                    // Same guard as the online branch: an existing record is not overwritten while
                    // the duration is zero or unknown.
                    if (!record.isNewRecord() && videoView.getDuration() <= 0) {
                        // If getDuration return 0, current play maybe canceled, just return.
                        return;
                    }
                    
                    record.name = fileItem.title;
                    if (completed) {
                        record.position = videoView.getDuration();
                    } else {
                        record.position = videoView.getCurrentPosition();
                    }
                    record.duration = videoView.getDuration();
                    localPlayRecordDao.save(record);
                    logger.info("save local play record. record={}", record);
                }
            }
        }
    }

    private boolean isOnlinePlayMode() {
        // Reads the intent each time, so it matches the mode chosen in onCreate.
        return getIntent().getIntExtra("PLAY_MODE", -1) == 0;
    }

    public final boolean shouldAddToPlayRecord() {
        // Defaults to true when the extra is absent.
        return getIntent().getBooleanExtra("add_to_play_record", true);
    }

    public final void hideBuffering() {
        buffering = false;
    }

    protected final void startProgressTimer() {
        // Starts only once; later prepares, for example after an episode switch, reuse the running
        // task. The first run is immediate and then it repeats every second.
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new ProgressTask(), 0, PROGRESS_DELAY);
        }
    }
    public final VideoView getVideoView() {
        return videoView;
    }

    public final void exitPlayer() {
        // The save comes before stopPlayback so the position and duration can still be read.
        // exiting is set only afterwards, so this save is not skipped.
        savePlayRecord();
        exiting = true;
        if (videoView != null) {
            videoView.stopPlayback();
        }
        finish();
        // Passing 0 for both animations closes the player without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        logger.info("dana", "PlayerDispatch action,keycode = " + event.getAction() + "-" + event.getKeyCode());
        // Back key-down always exits. Otherwise, while the error overlay is visible every key goes
        // to it. In view states 2, 3 and 4 keys go to the controller. Every other event, including
        // Back key-up, is consumed by returning true.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            exitPlayer();
        } else if (errorTipsLayout.getVisibility() == View.VISIBLE) {
            errorTipsLayout.dispatchKeyEvent(event);
        } else if (videoView != null) {
            int state = videoView.getCurrentState();
            if (state == 2 || state == 3 || state == 4) {
                return mediaController.dispatchKeyEvent(event);
            }
        }
        return true;
    }

    /**
     * result to play select episode
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1000 comes back with an episode choice: for example, key_select_pos 3 with a
        // missing profile selects episode 3 with profile 0, and a missing position only refreshes
        // the episode list. Result 1002 opens the caption delay dialog.
        if (resultCode == 1000) {
            PlayerMediaController.refreshEpisodes();
            if (data != null) {
                int episodeIndex = data.getIntExtra("key_select_pos", -1);
                int episodeProfile = data.getIntExtra("initial_profile_index", -1);
                logger.info("dana", "onActivityResult episodeIndex,episodeProfile = " + episodeIndex + "-" + episodeProfile);
                if (episodeIndex >= 0) {
                    if (episodeProfile < 0) {
                        episodeProfile = 0;
                    }
                    mediaController.selectEpisode(episodeIndex, episodeProfile);
                }
            }
        } else if (resultCode == 1002) {
        	// Created once and reused, so the delay set in it persists and progressHandler keeps
        	// reading it.
        	if(captionDialog == null) {
        		captionDialog = new CaptionDelayDialog(this);
        	}
        	captionDialog.show();
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            logger.debug("onPrepared");
            // Each prepare resets completed, so a replay does not save the duration as its
            // position.
            setCompleted(false);
            logger.info("dana", "onPrepared IMediaPlayer type = System>>" + videoView.isSystemPlayer() + "-Custom>>" + videoView.isCustomPlayer());
            loading = false;
            firstBufferingLayout.setVisibility(View.GONE);
            // Saved positions are restored only after a fresh load; a quality-change reload skips
            // this block.
            if (buffering) {
                int timing = 0;
                if (referer != null && referer.equals("108")) {
                    LiXianRecordDao lixianRecordDao = new LiXianRecordDao(PlayerActivity.this);
                    User user = LoginManager.getInstance().getUser();
                    String uid = user != null ? user.id : null;
                    String gcid = null;
                    if (playSource instanceof OnlinePlaySource) {
                        gcid = ((OnlinePlaySource) playSource).list.gcid;
                    }
                    if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(gcid)) {
                        LiXianRecord lixianRecord = lixianRecordDao.findRecordByUserIdGcid(uid, gcid);
                        if (lixianRecord != null) {
                            int position = lixianRecord.movietiming;
                            int duration = videoView.getDuration();
                            // A stored position outside the range from 0 to the duration restarts
                            // at 0; for example, 7,200,000 ms against a 3,600,000 ms video seeks
                            // to 0.
                            if (position < 0 || position >= duration) {
                                position = 0;
                            }
                            logger.debug("restoreRecord lixian uid,gcid,position,duation = " + uid + "-"+gcid+"-"+position+"-"+duration);
                            videoView.seekTo(position);
                        }
                    }
                } else if ((playSource instanceof OnlinePlaySource) && !playSource.isSpecial()) {
                    MovieItem movieItem = ((OnlinePlaySource) playSource).current;
                    if (movieItem != null && !MovieType.isShortVideo(movieItem.listType)) {

                        PlayRecordDao recordDao = new PlayRecordDao(PlayerActivity.this);
                        PlayRecord record = recordDao.getBaseRecord(movieItem.listId, movieItem.episode.index, movieItem.partIndex,
                                            LoginManager.getInstance().isLoggedIn());
                        if (!record.isNewRecord()) {
                            logger.info("restore play record. record={}", record);
                            // Replay from 5 seconds before the saved position.
                            timing = record.movietiming - 5000;
                            // If playing completed, replaying from beginning.
                            if (record.isFinished()) {
                                timing = 0;
                            }
                            if (timing > 0) {
                                videoView.seekTo(timing);
                            }
                        }
                    }
                } else if (playSource instanceof LocalPlaySource) {
                    LocalFileItem fileItem = ((LocalPlaySource) playSource).item;
                    if (fileItem != null) {
                        LocalPlayRecordDao localPlayRecordDao = new LocalPlayRecordDao(PlayerActivity.this);
                        LocalPlayRecord record = localPlayRecordDao.getLocalPlayRecord(fileItem.url);
                        if (!record.isNewRecord()) {
                            logger.info("restore local play record. record={}", record);
                            // Replay from 5 seconds before the saved position.
                            timing = record.position - 5000;
                            // If playing completed, replaying from beginning.
                            if (record.isFinished()) {
                                timing = 0;
                            }
                            if (timing > 0) {
                                videoView.seekTo(timing);
                            }
                        }
                    }
                }
            }
            // The controller is refreshed after any seek so it shows the restored position.
            startProgressTimer();
            mediaController.refresh();
        }
    };

	/**
	 * Created on the main thread as a field initializer, so captions are updated there even though
	 * ProgressTask runs on a timer thread.
	 */
	private Handler progressHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case PROGRESS_UPDATE:
				if(captionDialog != null) {
					captionOffset = captionDialog.getDelay();
					// A negative sum is clamped to 0; for example, currentSecond 10 with a delay
					// of -15 shows the caption at 0.
					int currentPosition = (currentSecond + captionOffset) < 0 ? 0 : (currentSecond + captionOffset);
					captionView.showCaptionAt(currentPosition);
				} else {
					captionView.showCaptionAt(currentSecond);
				}
				
				break;
			}
		};
	};

    private final IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mediaPlayer, int buffering) {
            // Percentages are shown only during the initial load. A value under 100, such as 42,
            // shows "42%" and keeps the overlay up, and 100 hides it and ends loading.
            if (loading) {
                if (buffering < 100) {
                    progressText.setText(buffering + "%");
                    firstBufferingLayout.setVisibility(View.VISIBLE);
                    watermarkImage.setVisibility(View.GONE);
                } else {
                    firstBufferingLayout.setVisibility(View.GONE);
                    loading = false;
                }
            }
        }
    };

    /**
     * Runs every second on progressTimer's thread. It only reads the position and posts a message,
     * leaving all view work to progressHandler.
     */
    private final class ProgressTask extends TimerTask {
        @Override
        public void run() {
            if (videoView != null) {
                try {
                    if (videoView.isPlaying()) {
                        final int currentPosition = videoView.getCurrentPosition();
                        final int duration = videoView.getDuration();
                        currentSecond = currentPosition / 1000;

                        // A duration under one second, for example 800 ms, gives 0 and no caption
                        // update.
                        int durationSeconds = duration / 1000;
                        if (durationSeconds != 0) {
                            progressHandler.sendEmptyMessage(PROGRESS_UPDATE);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state of 0 means unplugged, which pauses playback. Plugging in does not resume it.
            int state = intent.getIntExtra("state", -1);
            logger.info("headset plug state changed. state={}", state);
            if (state == 0 && videoView.isPlaying()) {
                videoView.pause();
                logger.error("headset unplugged. pause video playback.");
            }
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Stores the current Wi-Fi state on each connectivity change; none of the branches act
            // on it.
            wifiState = wifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            } else {
            }
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(int what, int extra) {
            // A system player error resets the view and reopens the same URL with the custom
            // player. Custom player errors show the reload overlay. Any other error exits.
            if (videoView.isSystemPlayer()) {
                logger.info("dana", "switchMediaPlayer");
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    videoView.reset();
                }

                if (playSource != null) {
                    PlayUrl playUrl = playSource.getPlayUrl();
                    // After the reset the view must report state 0, as openVideo also requires,
                    // before the URL is reopened.
                    if (playUrl != null && videoView.getCurrentState() == 0) {
                        String videoPath = resolvePlayUrl(playUrl);
                        if (videoPath != null) {
                            showBuffering();
                            // The custom player is forced here regardless of settings or referer,
                            // so a second failure goes to the reload overlay and does not loop.
                            videoView.setMediaPlayerImpl(CustomMediaPlayer.class);
                            completed = false;
                            videoView.setVideoPath(videoPath);
                            videoView.start();
                        } else {
                            AppUtils.showToast(getApplicationContext(), "无法播放此视频", Toast.LENGTH_SHORT);
                            exitPlayer();
                        }
                    }
                }
            } else if (videoView.isCustomPlayer()) {
                // Loading ends and the controller is shown behind the overlay. Focus goes to the
                // reload button, which dispatchKeyEvent then feeds while the overlay is visible.
                loading = false;
                firstBufferingLayout.setVisibility(View.GONE);
                mediaController.show();
                errorTipsLayout.setVisibility(View.VISIBLE);
                reloadButton.requestFocus();
            } else {
                exitPlayer();
            }
            // Every error is reported as handled.
            return true;
        }
    };

    public final ViewGroup getRootView() {
        return rootView;
    }
    
    /**
     * Public so other code can mark playback finished, making the next save store the full
     * duration.
     */
    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
