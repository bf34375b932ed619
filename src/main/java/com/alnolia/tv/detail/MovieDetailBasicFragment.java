/*
 * Shows the basic detail panel for one movie: metadata, poster, score and intro, plus play,
 * episode-selection, favourite and download panels. Callers supply the movie, its episode list and
 * a purchase authority through setMovie, setEpisodeList and setAuthority, which may arrive before
 * the view exists. The viewCreated flag makes each setter store its value and return early, and
 * onCreateView replays all three once the views are bound. setAuthority derives playState, which
 * then decides the download panel's visibility, the play button label and which branch a play
 * click takes. Play and favourite state are read from local record DAOs, and
 * moveFocusUp/moveFocusDown move focus between whichever panels are visible.
 */
package com.alnolia.tv.detail;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.FavoriteRecord;
import com.alnolia.data.local.FavoriteRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.data.Episode;
import com.alnolia.tv.data.EpisodeList;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.ProductAuthority;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.download.DownloadSelectionActivity;
import com.alnolia.tv.download.DownloadState;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordSource;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.ReportAction;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RequestType;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.onlinerecord.RecordSyncManager.SyncCallback;
import com.alnolia.tv.player.PlayInfoProvider;
import com.alnolia.tv.player.PlayerLauncher;
import com.alnolia.tv.player.PlayerUtils;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.NetworkUtils;
import com.alnolia.tv.util.PermissionManager;
import com.alnolia.tv.util.ViewUtils;
import com.alnolia.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class MovieDetailBasicFragment extends BaseFragment {
	private static final Logger logger = Logger.getLogger(MovieDetailBasicFragment.class);

	private View rootView;
	private TextView playButton;
	private TextView downloadButton;
	private ImageView profileImage;
	private TextView introText;
	private TextView directorText;
	private TextView actorText;
	private TextView nameText;
	private TextView yearText;
	private TextView scorePreText;
	private TextView scoreText;
	private ImageView coverImage;
	private EpisodeList episodeList;
	private PlayRecord playRecord;
	private TextView selectionsButton;
	private TextView collectButton;
	private ImageView favouriteIcon;
	/**
	 * True only between onCreateView and onDestroyView; every setter and refresh checks it before
	 * touching view fields, which are null before the first inflation.
	 */
	private boolean viewCreated;
	// 0: 免费, 1: 已授权, 2: 需付费, 3: 未登录
	private int playState = 3;
	private Movie movie;
	/**
	 * Copied from movie.type in setMovie; 5 hides the director line, and 3, 5 or 6 hide the actor
	 * line in refreshMovieInfo.
	 */
	private int movieType;
	/**
	 * Holds an Episode.index value rather than an array position; -1 means nothing is chosen yet.
	 * indexOfEpisode converts it to a position for the button label.
	 */
	private int selectedPos = -1;
	private ProductAuthority mAuthority;
	/**
	 * Keeps its last value whenever refreshFavouriteButton cannot query (no movie or no episode
	 * list), so the label then shows the previous state.
	 */
	private boolean favourited = false;

	private View playPanel;
	private View selectionsPanel;
	private View collectPanel;
	private View downloadPanel;

	/**
	 * Passed to every sync report and delete; its empty onResponse means server responses are
	 * ignored and the local DAO alone drives the displayed state.
	 */
	private SyncCallback onlineRecordListener = new SyncCallback() {

		@Override
		public void onResponse(RequestType type, OnlineRecordResponse response) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.movie_detail_basic, container, false);
		coverImage = (ImageView) rootView.findViewById(R.id.iv_intermediatepage_movie_cover);
		actorText = (TextView) rootView.findViewById(R.id.tv_intermediatepage_atrist);
		directorText = (TextView) rootView.findViewById(R.id.tv_intermediatepage_director);
		yearText = (TextView) rootView.findViewById(R.id.tv_intermediatepage_year);
		scorePreText = ViewUtils.findTextView(rootView, R.id.tv_intermediatepage_score_pre);
		scoreText = (TextView) rootView.findViewById(R.id.tv_intermediatepage_score);
		introText = (TextView) rootView.findViewById(R.id.tv_movie_intro);
		nameText = (TextView) rootView.findViewById(R.id.tv_movie_name);
		playPanel = rootView.findViewById(R.id.panel_intermediatepage_play_movie);
		playButton = (TextView) rootView.findViewById(R.id.btn_intermediatepage_play_movie);
		profileImage = (ImageView) rootView.findViewById(R.id.iv_intermediatepage_movie_profile);
		// The listener is attached to both the button and its panel, so a click on either runs the
		// same handler; the same pattern repeats for the other three panels.
		playButton.setOnClickListener(playClickListener);
		playPanel.setOnClickListener(playClickListener);

		downloadPanel = rootView.findViewById(R.id.panel_intermediatepage_download_movie);
		downloadButton = (TextView) rootView.findViewById(R.id.btn_intermediatepage_download_movie);
		downloadButton.setOnClickListener(downloadClickListener);
		downloadPanel.setOnClickListener(downloadClickListener);

		selectionsPanel = rootView.findViewById(R.id.panel_intermediatepage_selections);
		selectionsButton = (TextView) rootView.findViewById(R.id.btn_intermediatepage_selections);
		selectionsButton.setOnClickListener(selectionsClickListener);
		selectionsPanel.setOnClickListener(selectionsClickListener);

		collectPanel = rootView.findViewById(R.id.panel_intermediatepage_collect_movie);
		collectButton = (TextView) rootView.findViewById(R.id.btn_intermediatepage_collect_movie);
		collectButton.setOnClickListener(collectClickListener);
		collectPanel.setOnClickListener(collectClickListener);
		favouriteIcon = (ImageView) rootView.findViewById(R.id.iv_favourite);

		// Set before the replay calls below, because each of them returns early while it is false.
		viewCreated = true;
		refreshMovieInfo();
		// Order matters: setAuthority computes playState before setEpisodeList reads it to decide
		// whether the download panel is shown.
		setAuthority(mAuthority);
		setEpisodeList(episodeList);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Gives the play panel focus once the activity exists, which also makes the other three
		// panels non-focusable.
		focusPlayPanel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored play record on every resume, so the button label follows whatever
		// record is stored at that moment.
		refreshPlayButton();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// From here until the next onCreateView, setter calls only store their arguments.
		viewCreated = false;
	}

	/**
	 * Stores the authority and, once the view and movie exist, derives playState. It is 0 when the
	 * price truncated to int is 0 or LoginManager returns null; otherwise 3 when logged out, 1
	 * when the authority grants index 0, and 2 in all other cases. For example, a price of 0.5
	 * truncates to 0 and counts as free. The download panel is always hidden here; only a later
	 * setEpisodeList can show it again.
	 */
	public void setAuthority(ProductAuthority authority) {
		this.mAuthority = authority;
	    if (!viewCreated || movie == null) {
            return;
        }
		playPanel.setVisibility(View.VISIBLE);
		collectPanel.setVisibility(View.VISIBLE);
		downloadPanel.setVisibility(View.GONE);
		playPanel.setVisibility(View.VISIBLE);
		LoginManager loginManager = LoginManager.getInstance();
		playState = 0;
		if (loginManager != null && (int) movie.price > 0) {
			if (!loginManager.isLoggedIn()) {
				playState = 3;
			} else if (mAuthority != null && mAuthority.isAutroity(0)) {
				playState = 1;
			} else {
				playState = 2;
			}
		}
		// Only the pay-required and logged-out states relabel the button; states 0 and 1 keep
		// whatever refreshPlayButton set.
		switch(playState) {
		case 2:
		case 3:
			playButton.setText(getResources().getString(R.string.scan_movie));
			break;
		default:
		    break;
		}
	}

	/** 设置电影 */
	public void setMovie(Movie movie) {
		this.movie = movie;
		// Dereferences movie at once, so passing null throws a NullPointerException; movieType is
		// cached here for refreshMovieInfo.
		this.movieType = movie.type;

		refreshMovieInfo();
	}

	/** 设置电影选集 */
	public void setEpisodeList(EpisodeList episodeList) {
		this.episodeList = episodeList;
		// The view may not exist yet; onCreateView applies the list again.
		if (!viewCreated || episodeList == null) {
			return;
		}
		
		// 当非登录、需要付费后不显示离线缓存播放
		if (playState == 0 && NetworkUtils.isNetworkAvailable(getActivity()) && this.episodeList.isSupportDownload()) {
			downloadPanel.setVisibility(View.VISIBLE);
		} else {
			downloadPanel.setVisibility(View.GONE);
		}

		refreshPlayButton();
		refreshFavouriteButton();

		// The selection panel appears only for lists with at least two episodes; a single-episode
		// list hides it.
		if (this.episodeList != null && this.episodeList.episodes != null
				&& this.episodeList.episodes.length > 1) {
			selectionsPanel.setVisibility(View.VISIBLE);
		} else {
			selectionsPanel.setVisibility(View.GONE);
		}
	}

	/** 刷新播放按钮 */
	private void refreshPlayButton() {
	    // Loads the stored base play record for this movie and login state and adopts it only when
	    // its index is below the episode count. The label is then chosen from the adopted record,
	    // or from the pay state when no record is held.
	    if (!viewCreated) {
	        return;
	    }
		/** 查找播放记录 */
		if (movie != null && this.episodeList != null) {
			// getBaseRecord returns a record object either way, and isNewRecord tells whether one
			// was stored. When none is stored, playRecord keeps whatever value it held before.
			PlayRecord baseRecord = new PlayRecordDao(getActivity()).getBaseRecord(movie.id, LoginManager.getInstance().isLoggedIn());
			if (!baseRecord.isNewRecord()) {
				// Compares the stored Episode.index value with the array length; for example,
				// index 3 with three episodes is rejected and logged.
				if (baseRecord.index < this.episodeList.episodes.length) {
					this.playRecord = baseRecord;
					PlayRecord record = playRecord;
					EpisodeList list = this.episodeList;
					// A partindex of -1 means the record carries only the part id (subid). The
					// loop searches every episode's parts for that id, writes the matching episode
					// and part index back, and saves the record.
					if (null != record && list != null && record.partindex == -1) {
						Episode[] episodes = list.episodes;
						for (Episode episode : episodes) {
							for (Episode.Part part : episode.parts) {
								if (part.id == record.subid) {
									record.index = episode.index;
									record.partindex = part.index;
									new PlayRecordDao(getActivity()).update(record);

									break;
								}
							}
							// The inner break only leaves the parts loop; this check stops the
							// outer loop once a match has set partindex.
							if (record.partindex != -1) {
								break;
							}
						}

						// When no part matches, partindex falls back to 0 in memory only; this
						// value is not written through the DAO.
						if (record.partindex == -1) {
							record.partindex = 0;
						}
					}
				} else {
					logger.warn("invalid episode index. index={}", baseRecord.index);
				}
			}
		}

		if (playRecord != null) {
			if (movie == null) {
				playButton.setText(getResources().getString(R.string.play));
			} else if (movie.displayType2 == 3) {
				if (!playRecord.isFinished()) {
					playButton.setText("继续播放");
				} else {
					playButton.setText("重新播放");
				}
			} else {
				selectedPos = playRecord.index;
				// Converts the stored Episode.index to an array position for a 1-based label. For
				// example, episodes with indexes 5, 6 and 7 and a record index of 6 give position
				// 1 and the label "第2集". When no episode matches, the label stays unchanged.
				int indexOfEpisode = indexOfEpisode(selectedPos);
				if (indexOfEpisode != -1) {
					playButton.setText("第" + (indexOfEpisode + 1) + "集");
				}
			}
		} else {
			// Without a record the label is the default play text, replaced by the scan text when
			// isPayRequired reports a paid, unauthorised movie.
			playButton.setText(getResources().getString(R.string.play));
			if (null != movie && isPayRequired()) {
				playButton.setText(getResources().getString(R.string.scan_movie));
			}
		}

	}

	private void refreshFavouriteButton() {
	    if (!viewCreated) {
	        return;
	    }
		if (movie != null && episodeList != null) {
			// Whether a favourite is stored for this movie id and login state decides the flag.
			FavoriteRecord baseRecord = new FavoriteRecordDao(getActivity()).getBaseRecord(movie.id, LoginManager.getInstance().isLoggedIn());
			if (baseRecord.isNewRecord()) {
				favourited = false;
			} else {
				favourited = true;
			}
		}
		
		if (favourited) {
			collectButton.setText("已收藏");
			// setSelected switches the icon's selected drawable state, keeping the icon and the
			// label in step.
			favouriteIcon.setSelected(true);
		} else {	
			collectButton.setText("收藏");
			favouriteIcon.setSelected(false);
		}
	}

	/** 刷新电影信息 */
	private void refreshMovieInfo() {
        // Fills every metadata view from movie and ends by refreshing the play and favourite
        // buttons; it runs from setMovie and again from onCreateView.
        if (!viewCreated || movie == null) {
            return;
        }
		nameText.setText(StringUtils.trimOrEmpty(movie.title));
		String url = movie.getPosterUrl();
		if (!StringUtils.isEmpty(url)) {
			// ImageLoader loads the poster asynchronously into the cover view; an empty URL leaves
			// the previous image in place.
			ImageLoader.getInstance().displayImage(url, coverImage);
		}

		String bitrateStr = movie.bitrate;
		// Only 720P and 1080P (in any letter case) set a badge. Other non-empty values leave the
		// badge as it was, while a null or empty bitrate hides it.
		if (bitrateStr != null && !bitrateStr.equals("")) {
			if (bitrateStr.equalsIgnoreCase("720P")) {
				profileImage.setVisibility(View.VISIBLE);
				profileImage.setImageResource(R.drawable.detail_profile_720p);
			} else if (bitrateStr.equalsIgnoreCase("1080P")) {
				profileImage.setVisibility(View.VISIBLE);
				profileImage.setImageResource(R.drawable.detail_profile_1080p);
			}
		} else {
			profileImage.setVisibility(View.GONE);
		}

		if (movieType == 5) {
			directorText.setVisibility(View.GONE);
		} else {
			// With no director label, this line shows the actor label and actors instead, so for
			// most types the actors appear on both lines.
			if (TextUtils.isEmpty(movie.directorName)) {
				String actorsString= unknownIfEmpty(StringUtils.joinNames(movie.actors));
				String title=movie.actorName;
				directorText.setText(title+" : "+actorsString);
			} else {
				String directorsString=unknownIfEmpty(StringUtils.joinNames(movie.directors));
				String title=movie.directorName;
				directorText.setText(title+" : "+directorsString);
			}
		}

		if (movieType == 3
				|| movieType == 5
				|| movieType == 6) {
			actorText.setVisibility(View.GONE);
		} else {
			String actors=unknownIfEmpty(StringUtils.joinNames(movie.actors));
			String title=movie.actorName;
			actorText.setText(title+" : "+actors);
		}

		// A missing year shows the unknown text from resources inside full-width brackets.
		String year=unknownIfEmpty(movie.year);
		yearText.setText("（" + year + "）");

		/** 显示分数 */
		if (movie != null) {
			// For a finite score, Double.toString always includes a point, so 8.5 becomes "8.5":
			// "8" takes the title font size and ".5" the score size. A score of 0.0 leaves both
			// score views untouched.
			String score = Double.toString(movie.score);
			if (!TextUtils.isEmpty(score) && !score.equals("0.0")) {

				SpannableString spn = new SpannableString(score);
				spn.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.detail_font_title)), 0, score.indexOf("."), 18);

				spn.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.detail_font_score_pre)), score.indexOf("."), score.length(), 33);
				scorePreText.setText(getResources().getString(R.string.common_movie_score));
				scoreText.setText(spn);
			}
		}

		refreshPlayButton();
		refreshFavouriteButton();

		/** 显示简介 */
		if (movie != null) {
			String intro = movie.intro;
			// Concatenating with a String turns the Spanned from Html.fromHtml into plain text:
			// markup tags are removed and no styling survives.
			String html = "剧情：" + Html.fromHtml(intro);
			introText.setText(html);
		}

	}

	private String unknownIfEmpty(String value) {
		return StringUtils.isEmpty(value) ? getResources().getString(R.string.unknown) : value;
	}

	/** 需要付费判断*/
	private boolean isPayRequired() {
		// 判断是否需要付费
		boolean needBuy = false;
		// Paid means the price truncated to int is positive and either there is no authority or it
		// does not grant index 0. Unlike setAuthority, this check ignores login state.
		if ((int) movie.price > 0) {
			if (mAuthority == null) {
				needBuy = true;
			} else if (!mAuthority.isAutroity(0)) {
				needBuy = true;
			}
		}
		return needBuy;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 is the one the selection listener starts. A returned key_select_pos
		// replaces selectedPos unless it is -1, so a missing extra keeps the old choice.
		if (requestCode == 1000 && data != null) {
			int pos = data.getIntExtra("key_select_pos", -1);
			if (pos != -1 && selectedPos != pos) {
				selectedPos = pos;
			}
			int index = indexOfEpisode(selectedPos);
			if (index != -1) {
				playButton.setText("第" + (index + 1) + "集");
			}
			playPanel.requestFocus();

			EpisodeList list = episodeList;
			// An authorised paid movie plays from the playable subset of the list; free or unpaid
			// movies pass the full list.
			if (!isPayRequired() && movie.price > 0) {
				list = PlayerUtils.getPlayableList(mAuthority, episodeList);
			}

			if (null != list && episodeList.getEpisodeByIndex(selectedPos) != null) {
				// The last two arguments are the pay-required flag and whether the price is
				// positive.
				PlayInfoProvider.startPlay(list, selectedPos, isPayRequired(), movie.price > 0 ? true : false);
			} else {
				showToast("无法播放此视频", Toast.LENGTH_LONG);
			}
			// The player channel comes from the "referer" argument, so the fragment must have been
			// given arguments.
			String playerChannel = getArguments().getString("referer");
			PlayerLauncher.init();
			PlayerLauncher.launch(getActivity(), playerChannel,movie.getPosterUrl(),movie.bitrate);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A linear search mapping an Episode.index value to its array position; it returns -1 when the
	 * list is missing or empty, or when no episode matches.
	 */
	private int indexOfEpisode(int index) {
		EpisodeList list = episodeList;

		if (list != null && list.episodes != null && list.episodes.length > 0) {
			for (int i = 0; i < list.episodes.length; i++) {
				if (index == list.episodes[i].index) {
					return i;
				}
			}
		} else {
			logger.warn("mEpisodeList != null || mEpisodeList.episodes != null || mEpisodeList.episodes.length > 0");
		}

		return -1;
	}

	/** 按钮点击事件 */
	private final View.OnClickListener playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			/** 没有权限*/
			if (PermissionManager.getInstance().isDenied()) {
				Toast.makeText(getActivity(), R.string.tip_no_authority,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The default arm comes first but still handles every state not listed below, here 0
			// and 1; states 2 and 3 jump to their own case.
			switch (playState) {
			default:
				// These locals are declared in the default arm but are scoped to the whole switch
				// block, so case 2/3 assigns them before use.
				Episode episode = null;
				boolean needBuy = false;
				// Authorised paid state: playback uses the playable subset, starting at the
				// recorded episode or else the first one. A dialog appears when no playable list
				// exists.
				if (1 == playState) {
					EpisodeList list = PlayerUtils.getPlayableList(mAuthority,
							episodeList);
					if (list != null) {
						if (playRecord != null) {
							episode = list.getEpisodeByIndex(playRecord.index);
						} else {
							if (episodeList.episodes != null
									&& episodeList.episodes.length > 0)
								episode = episodeList.episodes[0];
						}

						if (episode == null) {
							showToast("无法播放此视频", Toast.LENGTH_LONG);
							// This break leaves the switch, skipping the player launch.
							break;
						}
						PlayInfoProvider.startPlay(list, episode.index, false, true);
						String playerChannel = getArguments().getString("referer");
						if (null != movie) {
							PlayerLauncher.init();
							PlayerLauncher.launch(getActivity(), playerChannel,
									movie.getPosterUrl(), movie.bitrate);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle("提示").setMessage("无法播放该视频");
						builder.setPositiveButton("确定", null);
						builder.create().show();
					}

				} else {
					// Free state: playback uses the full list, resuming at the recorded part, and
					// needBuy stays false.
					if (episodeList != null) {
						int episodeindex = 0;
						if (playRecord != null) {
							episode = episodeList.getEpisodeByIndex(playRecord.index);
							episodeindex = playRecord.partindex;
						} else {
							if (episodeList.episodes != null
									&& episodeList.episodes.length > 0)
								episode = episodeList.episodes[0];
						}

						PlayInfoProvider.startPlay(episodeList, episode.index, episodeindex, needBuy);
						String playerChannel = getArguments().getString("referer");
						if (null != movie) {
							PlayerLauncher.init();
							PlayerLauncher.launch(getActivity(), playerChannel,
									movie.getPosterUrl(), movie.bitrate);
						}
					}
				}
				break;
			// 未登录或需付费
			case 2:
			case 3:
				// The paid and logged-out states show the VIP notice but still start playback with
				// the pay flag set, using the same record lookup as the free path.
				showToast(R.string.vip_video, Toast.LENGTH_LONG);
				if (episodeList != null) {

					int episodeindex = 0;
					if (playRecord != null) {
						episode = episodeList.getEpisodeByIndex(playRecord.index);
						episodeindex = playRecord.partindex;
					} else {
						episode = episodeList.episodes[0];
					}

					PlayInfoProvider.startPlay(episodeList, episode.index, episodeindex, true);
					String playerChannel = getArguments().getString("referer");
					PlayerLauncher.init();
					PlayerLauncher.launch(getActivity(), playerChannel,
							movie.getPosterUrl(), movie.bitrate);
				}
				break;

			}
		}
	};

	private final View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			/** 没有权限*/
			if (PermissionManager.getInstance().isDenied()) {
				Toast.makeText(getActivity(), R.string.tip_no_authority,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (movie != null && episodeList != null) {
				// The download screen receives the list twice: a clone on the shared DownloadState
				// singleton and the original as an intent extra. It is started without a request
				// code, so nothing returns to onActivityResult.
				DownloadState.getInstance().episodeList = episodeList.clone();
				Intent intent = new Intent(getActivity(), DownloadSelectionActivity.class);
				intent.putExtra("key_select_pos", selectedPos);
				intent.putExtra("episodelist", episodeList);
				intent.putExtra("from", 1000);
				startActivity(intent);
			}
		}
	};

	private final View.OnClickListener selectionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/** 没有权限 */
			if (PermissionManager.getInstance().isDenied()) {
				Toast.makeText(getActivity(), R.string.tip_no_authority,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (movie != null && episodeList != null
					&& episodeList.episodes != null) {
				// The dialog activity reads the list from a static field, so the field is set
				// before the start; the result arrives in onActivityResult under request code
				// 1000.
				EpisodesSelectDialogActivity.episodeList = episodeList;
				Intent intent = new Intent(getActivity(),
						EpisodesSelectDialogActivity.class);
				intent.putExtra("key_select_pos", selectedPos);
				intent.putExtra("from",
						1000);
				startActivityForResult(intent,
						1000);
			} else {
				Toast.makeText((getActivity()), getActivity().getResources().getString(R.string.no_more_episodes), Toast.LENGTH_LONG).show();
			}
		}
	};

	private final View.OnClickListener collectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the favourite: with no stored record it saves and reports one; an existing
			// record is deleted locally and through the sync manager.
			if (movie != null) {
				FavoriteRecordDao dao = new FavoriteRecordDao(getActivity());
				FavoriteRecord baseRecord = dao.getBaseRecord(movie.id, LoginManager.getInstance().isLoggedIn());
				if (baseRecord.isNewRecord()) {
					baseRecord.movietitle = movie.title;
					baseRecord.type = movie.type;
					baseRecord.productid = movie.productId;
					baseRecord.verbigposter = movie.getPosterUrl();
					baseRecord.totalEpisodeCount = movie.totalEpisodeCount;
					baseRecord.episodeCount = movie.episodeCount;
					baseRecord.resolution = movie.bitrate;
					baseRecord.storetime = dao.getCurrentTimestamp();
					// isOnline records the login state at save time, and charge is 1 whenever
					// productid is positive.
					baseRecord.isOnline = LoginManager.getInstance().isLoggedIn() ? 1
							: 0;
					baseRecord.charge = baseRecord.productid > 0 ? 1 : 0;

					dao.save(baseRecord);
					RecordSyncManager.getInstance().reportRecord(getActivity(),
							RecordType.FAVORITE_RECORD, baseRecord,
							ReportAction.REPORT,RecordSource.ONLINE,
							onlineRecordListener);

					logger.info("save favorite record. record={}", baseRecord);
				} else {
					dao.deleteByMovieId(movie.id, LoginManager.getInstance().isLoggedIn());
					List<FavoriteRecord> list= new ArrayList<FavoriteRecord>();
					list.add(baseRecord);
					RecordSyncManager.getInstance().deleteRecords(getActivity(),list,onlineRecordListener);
				}
				// Re-reads the DAO to relabel the button; without an episode list the flag is not
				// re-queried, so the label does not change.
				refreshFavouriteButton();
			}
		}
	};

	/**
	 * Returns whether focus moved. When the preferred targets are hidden, each case falls through
	 * to the rules of the next case. For example, from collect with selections and play both
	 * hidden, the chain reaches the download case and refocuses collect itself, returning true.
	 */
	public boolean moveFocusUp(int viewId) {
		boolean isHanded;
		switch (viewId) {
		case R.id.panel_intermediatepage_collect_movie:
			if (isSelectionsPanelVisible()) {
				isHanded = focusSelectionsPanel();
				break;
			}
			if (isPlayPanelVisible()) {
				isHanded = focusPlayPanel();
				break;
			}
			// 贯穿到下一个 case
		case R.id.panel_intermediatepage_selections:
			if (isPlayPanelVisible()) {
				isHanded = focusPlayPanel();
				break;
			}
			// 贯穿到下一个 case
		case R.id.panel_intermediatepage_download_movie:
			if (isCollectPanelVisible()) {
				isHanded = focusCollectPanel();
				break;
			}
			if (isSelectionsPanelVisible()) {
				isHanded = focusSelectionsPanel();
				break;
			}
			if (isPlayPanelVisible()) {
				isHanded = focusPlayPanel();
				break;
			}
			// 贯穿到下一个 case
		default:
			isHanded = false;
			break;
		}
		return isHanded;
	}

	/**
	 * Downward order runs from play to selections, then collect, then download. Collect goes only
	 * to download, and selections goes to collect and then download. From play with none of the
	 * three visible, the fall-through into the collect case ends with false.
	 */
	public boolean moveFocusDown(int viewId) {
		boolean isHanded;
		switch (viewId) {
		case R.id.panel_intermediatepage_play_movie:
			if (isSelectionsPanelVisible()) {
				isHanded = focusSelectionsPanel();
				break;
			}
			if (isCollectPanelVisible()) {
				isHanded = focusCollectPanel();
				break;
			}
			if (isDownloadPanelVisible()) {
				isHanded = focusDownloadPanel();
				break;
			}
			// 贯穿到下一个 case
		case R.id.panel_intermediatepage_collect_movie:
			if (isDownloadPanelVisible()) {
				isHanded = focusDownloadPanel();
				break;
			}
			isHanded = false;
			break;
		case R.id.panel_intermediatepage_selections:
			if (isCollectPanelVisible()) {
				isHanded = focusCollectPanel();
				break;
			}
			if (isDownloadPanelVisible()) {
				isHanded = focusDownloadPanel();
				break;
			}
			// 贯穿到下一个 case
		default:
			isHanded = false;
			break;
		}
		return isHanded;
	}

	private boolean isPlayPanelVisible() {
		return playPanel.getVisibility() == View.VISIBLE;
	}

	private boolean isCollectPanelVisible() {
		return collectPanel.getVisibility() == View.VISIBLE;
	}

	private boolean isSelectionsPanelVisible() {
		return selectionsPanel.getVisibility() == View.VISIBLE;
	}

	private boolean isDownloadPanelVisible() {
		return downloadPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Each focus helper makes only its target focusable, so default focus search cannot land on
	 * the other panels; the result is that of requestFocus.
	 */
	private boolean focusPlayPanel() {
		playPanel.setFocusable(true);
		selectionsPanel.setFocusable(false);
		collectPanel.setFocusable(false);
		downloadPanel.setFocusable(false);
		return playPanel.requestFocus();
	}

	private boolean focusSelectionsPanel() {
		playPanel.setFocusable(false);
		selectionsPanel.setFocusable(true);
		collectPanel.setFocusable(false);
		downloadPanel.setFocusable(false);
		return selectionsPanel.requestFocus();
	}

	private boolean focusCollectPanel() {
		playPanel.setFocusable(false);
		selectionsPanel.setFocusable(false);
		collectPanel.setFocusable(true);
		downloadPanel.setFocusable(false);
		return collectPanel.requestFocus();
	}

	private boolean focusDownloadPanel() {
		playPanel.setFocusable(false);
		selectionsPanel.setFocusable(false);
		collectPanel.setFocusable(false);
		downloadPanel.setFocusable(true);
		return downloadPanel.requestFocus();
	}
}
