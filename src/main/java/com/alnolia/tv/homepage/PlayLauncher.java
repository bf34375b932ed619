/*
 * Starts playback of a movie by first loading its episode list and authority through a
 * RecommendLoader, with a cancellable progress dialog on screen while it loads. When loading
 * completes, the dialog is closed and a play mode is worked out from price, login state and
 * authority. The episodes then go to PlayInfoProvider, and PlayerLauncher prepares and launches
 * the player. The loader and the dialog are each held in a single static field, so a new play call
 * drops the previous load, and cancelling the dialog drops the load as well.
 */
package com.alnolia.tv.homepage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.ProductAuthority;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.player.PlayInfoProvider;
import com.alnolia.tv.player.PlayerLauncher;
import com.alnolia.tv.user.login.LoginManager;
import com.cyvolio.kankan.tv.R;

public class PlayLauncher {
    private static final Logger logger = Logger.getLogger(PlayLauncher.class);
    /**
     * Created lazily when a load starts and set back to null whenever it is cancelled or
     * dismissed, so each load after that builds a fresh dialog.
     */
    private static ProgressDialog progressDialog;
    private static RecommendLoader loader;
    
    public static void play(final Context context, final Movie movie, final String referrer) {
        // Drops any earlier load first, so at most one loader is held at a time.
        cancelLoader();
        loader = new RecommendLoader(new RecommendLoader.Callback() {
            
            @Override
            public void onLoadStart() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage(context.getResources().getString(R.string.loading));
                    progressDialog.setOnCancelListener(cancelListener);
                }
                
                progressDialog.show();
            }
            
            @Override
            public void onLoadComplete(EpisodeList episodes, ProductAuthority authority) {
                dismissDialog();
                // A null list is reported as a network error, while a list that cannot be played
                // gets its own message.
                if (episodes != null) {
                    if (episodes.isSupportPlay()) {
                        
                        if (movie != null && episodes != null) {
                            Episode chosen = (episodes.episodes != null && episodes.episodes.length > 0) ?
                                    episodes.episodes[0] : null;
                            
                            LoginManager loginManager = LoginManager.getInstance();
                            int playMode;
                            // Checked in order: no login manager or a price of zero or less gives
                            // 0, a paid movie with nobody logged in gives 3, a logged-in user
                            // granted authority index 0 gives 1, and anything else gives 2. The
                            // int cast truncates, so a price of 0.5 counts as free; price 5 while
                            // logged in with a null authority gives 2.
                            if (loginManager == null) {
                                playMode = 0;
                            } else if ((int) movie.price <= 0) {
                                playMode = 0;
                            } else if (!loginManager.isLoggedIn()) {  // 没有登录
                                playMode = 3;
                            } else if (authority != null && authority.isAutroity(0)) {  // 有授权
                                playMode = 1;
                            } else {  //需要鉴权
                                playMode = 2;
                            }

                            // The last startPlay argument below is true for modes 2 and 3, that
                            // is, a paid movie whose authority is not confirmed.
                            PlayLauncher.playMode = playMode;

                            // isSupportPlay holds only when an episode has parts, so the
                            // episode array is not empty here.
                            PlayInfoProvider.startPlay(episodes, chosen.index, 
                                    0, (playMode == 3 || playMode == 2));
                            // The player is prepared before it is launched, and the first
                            // episode's index was passed as the starting point.
                            PlayerLauncher.prepare();
                            PlayerLauncher.launch(context, referrer, 
                                    movie.getPosterUrl(), movie.bitrate);
                        }
                    } else {
                        AppUtils.showToast(context, "无法播放此视频", Toast.LENGTH_LONG);
                    }
                } else {
                    AppUtils.showToast(context, 
                            context.getString(R.string.tips_play_error_with_network_error), Toast.LENGTH_LONG);
                }
            }
        });
        
        loader.start(context, movie);
    }
    
    /**
     * Only closes the dialog, and because closing uses cancel, cancelListener also runs and drops
     * the held loader.
     */
    public static void stop() {
        dismissDialog();
    }
    
    /**
     * Clears the shared reference only when it still points at the dialog being cancelled, then
     * drops the loader, so backing out of the dialog abandons the playback request.
     */
    private static DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        
        @Override
        public void onCancel(DialogInterface dialog) {
            logger.debug("cancel dialog.");
            if (progressDialog == dialog) {
                progressDialog = null;
            }
            cancelLoader();
        }
    };
    
    private static int playMode = 3;
    
    /**
     * Does nothing when no loader is held.
     */
    private static void cancelLoader() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }
    
    /**
     * Uses cancel rather than dismiss, so cancelListener is notified too and the pending load is
     * dropped along with the dialog.
     */
    private static void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
