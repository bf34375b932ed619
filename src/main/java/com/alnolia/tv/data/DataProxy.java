package com.alnolia.tv.data;

import android.content.Context;

import com.alnolia.tv.appstore.AppStoreManager;
import com.alnolia.tv.user.login.User;
import com.alnolia.tv.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * The content server's calls. Each returns the parsed answer, or null when the request or the
 * parsing fails. The home page and the topic list are kept once loaded.
 */
public final class DataProxy {
    private static final Logger LOG = Logger.create("DataProxy");

    private static final String LIST_HOST = "http://list.pad.video.example/";
    private static final String SEARCH_HOST = "http://search.pad.video.example/";
    private static final String API_HOST = "http://api.pad.video.example/";
    private static final String PAY_HOST = "http://pay.pad.video.example/";
    private static final String SUBTITLE_HOST = "http://subtitle.pad.video.example/";

    /** Titles per page of a channel list and of a search. */
    private static final int PAGE_SIZE = 24;

    /**
     * There is one shared instance, so every caller sees the same kept home page and topic list.
     */
    private static DataProxy instance;

    private final Gson gson = new Gson();
    /**
     * Volatile, so a page stored by a loading thread is seen by readers on other threads. It is
     * null until the first good load.
     */
    private volatile HomePage homePage;
    private volatile Movie[] topicPage;

    private DataProxy() {
    }

    public static synchronized DataProxy getInstance() {
        if (instance == null) {
            instance = new DataProxy();
        }
        return instance;
    }

    /** The URL of the filters of a channel type. */
    public static String getCategoryUrl(String type) {
        return new URLRequest(LIST_HOST + "common_mobile_filter/", URLRequest.STYLE_PATH)
                .appendQueryParameter("type", type).toString();
    }

    public Category getCategory(String url) {
        return fetch(url, Category.class);
    }

    /** A page (from 1) of a channel's titles, with the category's selected sort and filters. */
    public MovieList getMovies(Category category, int page, String type) {
        // Parameters follow as path segments, e.g.
        // ".../common_mobile_list/act,1/type,movie/page,2/pernum,24/".
        URLRequest request = new URLRequest(LIST_HOST + "common_mobile_list/act,1/", URLRequest.STYLE_PATH);
        request.appendQueryParameter("type", type);
        // The sort goes before the filters, each as one "name,value/" segment.
        if (category.orders != null) {
            appendSelection(request, category.orders);
        }
        if (category.filters != null) {
            for (Filter filter : category.filters) {
                appendSelection(request, filter);
            }
        }
        request.appendQueryParameter("page", page);
        request.appendQueryParameter("pernum", PAGE_SIZE);
        return fetch(request.toString(), MovieList.class);
    }

    private static void appendSelection(URLRequest request, Filter filter) {
        // A filter with no values, or with an index past the last value, adds no segment.
        if (filter.values != null && filter.getCurrentIndex() < filter.values.length) {
            request.appendQueryParameter(filter.name, filter.values[filter.getCurrentIndex()].value);
        }
    }

    /** A page (from 1) of the titles whose title holds the keyword. */
    public MovieList getMovies(String keyword, int page) {
        return search("search", keyword, page);
    }

    /** A page (from 1) of the titles whose pinyin initials start with the keyword. */
    public MovieList getSuggestions(String keyword, int page) {
        return search("suggest", keyword, page);
    }

    private MovieList search(String path, String keyword, int page) {
        // Query style, e.g. "search?keyword=...&page=1&pernum=24", with the keyword URL-encoded in
        // UTF-8.
        URLRequest request = new URLRequest(SEARCH_HOST + path, URLRequest.STYLE_QUERY)
                .appendQueryParameter("keyword", keyword)
                .appendQueryParameter("page", page)
                .appendQueryParameter("pernum", PAGE_SIZE);
        return fetch(request.toString(), MovieList.class);
    }

    public Search[] getSearchHot() {
        return fetch(SEARCH_HOST + "hot", Search[].class);
    }

    public HomeChannelList getHomeChannelList() {
        return fetch(API_HOST + "home_channels", HomeChannelList.class);
    }

    /** Loads the home page; a failed load keeps the one loaded before. */
    public void loadHomePage() {
        HomePage page = fetch(API_HOST + "homepage", HomePage.class);
        // Both arrays must be present, so a kept page never has either of them null.
        if (page != null && page.movies != null && page.channels != null) {
            homePage = page;
        }
    }

    public HomePage getHomePage() {
        return homePage;
    }

    /** Loads the topic list; a failed load keeps the one loaded before. */
    public void loadTopicPage() {
        Movie[] topics = fetch(API_HOST + "topics", Movie[].class);
        // An empty array still replaces the kept list; only a failed load keeps the old one.
        if (topics != null) {
            topicPage = topics;
        }
    }

    public Movie[] getTopicPage() {
        return topicPage;
    }

    public Topic<Movie> getTopic(int id) {
        // Topic<Movie> needs a TypeToken: a class literal loses the type argument, and Gson would
        // not know that data holds Movie.
        Type type = new TypeToken<Topic<Movie>>() {
        }.getType();
        return fetch(new URLRequest(API_HOST + "topic", URLRequest.STYLE_QUERY)
                .appendQueryParameter("id", id).toString(), type);
    }

    public Movie getMovieDetail(int type, int id, boolean hasProductId) {
        return fetch(movieRequest("movie_detail", type, id, hasProductId), Movie.class);
    }

    public EpisodeList getMovieEpisodes(int type, int id, boolean hasProductId) {
        return fetch(movieRequest("movie_episodes", type, id, hasProductId), EpisodeList.class);
    }

    private static String movieRequest(String path, int type, int id, boolean hasProductId) {
        return new URLRequest(API_HOST + path, URLRequest.STYLE_QUERY)
                .appendQueryParameter("type", type)
                .appendQueryParameter("id", id)
                .appendQueryParameter("vip", hasProductId ? 1 : 0).toString();
    }

    /** Whether the user may play the paid product, with its play URLs when so. */
    public ProductAuthority getMovieCharge(int productId, User user, String code) {
        // user must not be null; its id and session go into the query.
        URLRequest request = new URLRequest(PAY_HOST + "authority", URLRequest.STYLE_QUERY)
                .appendQueryParameter("productid", productId)
                .appendQueryParameter("userid", user.id)
                .appendQueryParameter("sessionid", user.sessionId)
                .appendQueryParameter("code", code);
        return fetch(request.toString(), ProductAuthority.class);
    }

    /** Short videos to play with the given one, starting with it. */
    public RecommendResponse getMovieRecommendData(Context context, int id, int type) {
        return fetch(new URLRequest(API_HOST + "recommend", URLRequest.STYLE_QUERY)
                .appendQueryParameter("id", id)
                .appendQueryParameter("type", type).toString(), RecommendResponse.class);
    }

    public StartUpPoster getStartUpPoster() {
        return fetch(API_HOST + "startup_poster", StartUpPoster.class);
    }

    public AppStore getAppStore() {
        return fetch(API_HOST + "appstore", AppStore.class);
    }

    /** Fetches how the app store tile works (AppStoreManager.mode); a failure leaves it as it is. */
    public void getAppStoreState(Context context) {
        JsonObject state = fetch(API_HOST + "appstore_state", JsonObject.class);
        // mode changes only when the answer holds that key.
        if (state != null && state.has("mode")) {
            AppStoreManager.mode = state.get("mode").getAsInt();
        }
    }

    public UpdateInfo getUpdateInfo(String versionName, String osRelease) {
        return fetch(new URLRequest(API_HOST + "update", URLRequest.STYLE_QUERY)
                .appendQueryParameter("version", versionName)
                .appendQueryParameter("os", osRelease).toString(), UpdateInfo.class);
    }

    public ModuleUpdateInfo getModuleUpdateInfo(String osRelease, String moduleVersion, String deviceId,
            int channelCode) {
        return fetch(new URLRequest(API_HOST + "module_update", URLRequest.STYLE_QUERY)
                .appendQueryParameter("os", osRelease)
                .appendQueryParameter("version", moduleVersion)
                .appendQueryParameter("deviceid", deviceId)
                .appendQueryParameter("channel", channelCode).toString(), ModuleUpdateInfo.class);
    }

    /** The captions of a video in a language; null when there is no list. */
    public VideoCaptionList getCaption(String movieId, String languageCode, String sourceId) {
        VideoCaptionList list = fetch(new URLRequest(SUBTITLE_HOST + "caption_list", URLRequest.STYLE_QUERY)
                .appendQueryParameter("movieid", movieId)
                .appendQueryParameter("lang", languageCode)
                .appendQueryParameter("sourceid", sourceId).toString(), VideoCaptionList.class);
        // A list without sublist is reported like a failed request.
        return list == null || list.sublist == null ? null : list;
    }

    /**
     * This blocks on the network, so call it off the main thread. Null means the request failed,
     * the body did not parse, or the body was empty (Gson gives null for an empty body).
     */
    private <T> T fetch(String url, Type type) {
        String body = new URLLoader().load(url);
        if (body == null) {
            LOG.warn("request failed. url=" + url);
            return null;
        }
        try {
            return gson.fromJson(body, type);
        } catch (JsonParseException | IllegalStateException e) {
            LOG.warn("bad answer. url=" + url + " " + e);
            return null;
        }
    }
}
