package com.alnolia.tv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alnolia.data.MovieType;
import com.alnolia.tv.appstore.AppStoreManager;
import com.alnolia.tv.player.PlayerUtils;
import com.alnolia.tv.user.login.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeSet;

import stubs.ContentServer;

/** Content fetched from the server: each DataProxy call against the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataProxyTest {
    private static final String GCID = "3F2A9C10B7E4D5A6C8B9E0F1A2B3C4D5E6F70801";

    private final DataProxy proxy = DataProxy.getInstance();

    @Before
    public void setUp() {
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.recover();
    }

    private static Filter select(Filter[] filters, String name, String value) {
        for (Filter filter : filters) {
            if (filter.name.equals(name)) {
                for (int i = 0; i < filter.values.length; i++) {
                    if (filter.values[i].value.equals(value)) {
                        filter.setCurrentIndex(i);
                        return filter;
                    }
                }
            }
        }
        throw new AssertionError(name + "," + value);
    }

    @Test
    public void channelListsTitlesOfTheSelectedFiltersInTheSelectedOrder() {
        HomeChannelList channels = proxy.getHomeChannelList();
        assertTrue(channels.data[0].url.contains("/type,movie/"));
        Category category = proxy.getCategory(DataProxy.getCategoryUrl("movie"));
        assertEquals("", category.filters[0].values[0].value);
        select(category.filters, "genre", "kehuan");
        select(new Filter[] {category.orders}, category.orders.name, "score");

        MovieList page = proxy.getMovies(category, 1, "movie");
        assertEquals(2, page.totalItems);
        assertEquals(101, page.items[0].id);
        assertEquals(105, page.items[1].id);
        assertEquals(0, proxy.getMovies(category, 2, "movie").items.length);

        Category lesson = proxy.getCategory(DataProxy.getCategoryUrl("lesson"));
        select(lesson.filters, "school", "sitanfu");
        assertEquals("人工智能导论", proxy.getMovies(lesson, 1, "lesson").items[0].title);
    }

    @Test
    public void searchByTitleByInitialsAndHotWords() {
        Search[] hot = proxy.getSearchHot();
        assertEquals(8, hot.length);
        assertEquals("星际远航", proxy.getMovies(hot[0].title, 1).items[0].title);
        assertEquals(2, proxy.getMovies("深海", 1).totalItems);
        MovieList suggested = proxy.getSuggestions("xjyh", 1);
        assertEquals(Arrays.asList(101, 901), Arrays.asList(suggested.items[0].id, suggested.items[1].id));
    }

    @Test
    public void homePageAndTopicsAreKeptOnceLoaded() {
        proxy.loadHomePage();
        HomePage home = proxy.getHomePage();
        assertEquals(1, home.movies[0].tv_display);
        assertEquals("movie", home.channels[0].type);
        assertTrue(home.channels[0].movies.length > 0);
        ContentServer.failWith(500, "");
        proxy.loadHomePage();
        assertSame(home, proxy.getHomePage());
        ContentServer.recover();

        proxy.loadTopicPage();
        Movie[] topics = proxy.getTopicPage();
        assertTrue(topics.length > 11);
        Topic<Movie> topic = proxy.getTopic(topics[0].id);
        Movie[] movies = (Movie[]) topic.data;
        assertEquals("星际远航", movies[0].title);
        assertNotNull(topic.kktv_big_photo);
    }

    @Test
    public void detailAndEpisodesOfATitle() throws Exception {
        Movie movie = proxy.getMovieDetail(1, 202, false);
        assertEquals("青春日记", movie.title);
        assertTrue(movie.episodeCount < movie.totalEpisodeCount);
        HttpURLConnection poster = (HttpURLConnection) new URL(movie.getPosterUrl()).openConnection();
        assertEquals(200, poster.getResponseCode());

        EpisodeList list = proxy.getMovieEpisodes(1, 202, false);
        assertTrue(list.isSupportPlay() && list.isSupportDownload());
        assertEquals(6, list.episodes.length);
        assertTrue(list.episodes[5].advance);
        Episode second = list.getEpisodeByIndex(1);
        Episode.Part part = second.getPartByIndex(0);
        assertSame(second, list.getEpisodeByPartId(part.id));
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3)), part.getProfiles());
        assertNull(part.getURLByProfile(4));
        assertTrue(second.getSizeByProfile(3) > 0);
        assertEquals(second.getSizeByProfile(3), part.getURLByProfile(3).size);
        HttpURLConnection video = (HttpURLConnection) new URL(part.getURLByProfile(3).url).openConnection();
        assertEquals(part.getURLByProfile(3).size, video.getContentLengthLong());

        EpisodeList copy = list.clone();
        copy.episodes[0] = null;
        assertNotNull(list.episodes[0]);
    }

    @Test
    public void paidTitleIsUnpaidUntilBought() {
        Movie movie = proxy.getMovieDetail(0, 105, true);
        assertTrue((int) movie.price > 0);
        User user = new User();
        user.id = "1001";
        user.sessionId = "s1";
        ProductAuthority unpaid = proxy.getMovieCharge(movie.productId, user, "1");
        assertEquals(0, unpaid.state);
        assertFalse(unpaid.isAutroity(0));

        ContentServer.setPaid(user.id, movie.productId, true);
        try {
            ProductAuthority paid = proxy.getMovieCharge(movie.productId, user, "1");
            assertTrue(paid.isAutroity(0));
            EpisodeList playable = PlayerUtils.getPlayableList(paid, proxy.getMovieEpisodes(0, 105, true));
            assertEquals(2, playable.episodes.length);
            assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3)), playable.episodes[0].parts[0].getProfiles());
        } finally {
            ContentServer.setPaid(user.id, movie.productId, false);
        }
        user.sessionId = "";
        assertFalse(proxy.getMovieCharge(movie.productId, user, "1").isAutroity(0));
    }

    @Test
    public void recommendedShortVideosStartWithTheChosenOne() {
        assertTrue(MovieType.isShortVideo(8));
        RecommendResponse recommend = proxy.getMovieRecommendData(RuntimeEnvironment.getApplication(), 801, 8);
        assertEquals(3, recommend.flvs.length);
        assertEquals("801", recommend.flvs[0].movie_id);
        assertNotNull(recommend.flvs[0].urls[0].url_play);
    }

    @Test
    public void captionsOfAVideoAndTheirFiles() {
        VideoCaptionList list = proxy.getCaption(GCID, "chs", "");
        assertEquals(1, list.sublist.length);
        assertEquals("xingji_chs.srt", list.sublist[0].sname);
        assertTrue(new URLLoader().load(list.sublist[0].surl).contains("-->"));
        assertEquals(2, proxy.getCaption("", "", "cid101").sublist.length);
    }

    @Test
    public void startPosterAppStoreAndUpdates() {
        StartUpPoster poster = proxy.getStartUpPoster();
        assertEquals(0, poster.close);
        assertNotNull(new URLLoader().load(poster.getBg1()));
        assertTrue(proxy.getAppStore().data.apk.endsWith(".apk"));
        AppStoreManager.mode = 0;
        proxy.getAppStoreState(RuntimeEnvironment.getApplication());
        assertEquals(1, AppStoreManager.mode);

        assertEquals(0, proxy.getUpdateInfo("1.0", "15").type);
        UpdateInfo update = proxy.getUpdateInfo("0.9", "15");
        assertEquals(1, update.type);
        assertNotNull(new URLLoader().load(update.latestUrl));
        ModuleUpdateInfo module = proxy.getModuleUpdateInfo("15", "0.1", "device", 1);
        assertTrue(module.update);
        assertFalse(proxy.getModuleUpdateInfo("15", module.version, "device", 1).update);
    }

    @Test
    public void aFailingServerOrABadAnswerGivesNull() {
        User user = new User();
        user.id = "1001";
        user.sessionId = "s1";
        ContentServer.failWith(500, "");
        assertNull(new URLLoader().load(DataProxy.getCategoryUrl("movie")));
        assertNull(proxy.getCategory(DataProxy.getCategoryUrl("movie")));
        assertNull(proxy.getMovies(new Category(), 1, "movie"));
        assertNull(proxy.getSearchHot());
        assertNull(proxy.getHomeChannelList());
        assertNull(proxy.getTopic(1));
        assertNull(proxy.getMovieDetail(0, 101, false));
        assertNull(proxy.getMovieEpisodes(0, 101, false));
        assertNull(proxy.getMovieCharge(9001, user, "1"));
        assertNull(proxy.getStartUpPoster());
        assertNull(proxy.getUpdateInfo("0.9", "15"));
        AppStoreManager.mode = 1;
        proxy.getAppStoreState(RuntimeEnvironment.getApplication());
        assertEquals(1, AppStoreManager.mode);

        ContentServer.failWith(200, "{\"items\":[{\"id\":");
        assertNull(proxy.getMovies("星际", 1));
        ContentServer.failWith(200, "{}");
        assertNull(proxy.getCaption(GCID, "chs", ""));
    }
}
