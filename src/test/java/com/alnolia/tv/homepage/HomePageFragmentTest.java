/*
 * Tests the home page's metro tiles on a 1280x720 landscape mdpi configuration with the
 * TvResources shadow. setUp starts MainActivity through MainActivityTest.start and keeps its metro
 * container. The tests check the tile count against the home page data, the poster loading, and
 * the intent each kind of tile starts. tearDown calls ContentServer.recover.
 */
package com.alnolia.tv.homepage;

import static com.alnolia.tv.BrowseTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.tv.TvResources;
import com.alnolia.tv.data.Channel;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.HomePage;
import com.alnolia.tv.data.Movie;
import com.cyvolio.kankan.tv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = TvResources.class)
public class HomePageFragmentTest {
    private MainActivity main;
    private MetroContainer metro;

    @Before
    public void setUp() throws Exception {
        main = MainActivityTest.start();
        metro = main.getMetroWidget();
    }

    @After
    public void tearDown() {
        ContentServer.recover();
    }

    private Intent click(View tile) {
        tile.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTheHomePagesPostersAndTitles() throws Exception {
        HomePage page = DataProxy.getInstance().getHomePage();
        // The expected count is one tile for the extras, plus each movie with tv_display == 1,
        // both on top and in every channel, plus one "more" tile per channel. For example, 3 shown
        // top movies and two channels with 4 shown movies each give 1 + 3 + (4 + 1) + (4 + 1) =
        // 14.
        int tiles = 1; // search, favorites, history
        for (Movie m : page.movies) {
            tiles += m.tv_display == 1 ? 1 : 0;
        }
        for (Channel c : page.channels) {
            for (Movie m : c.movies) {
                tiles += m.tv_display == 1 ? 1 : 0;
            }
            tiles++; // more of the channel
        }
        assertEquals(tiles, metro.getChildCount());

        View first = metro.findViewById(1);
        Movie movie = ((MetroAdapter.ViewHolder) first.getTag()).movie;
        assertEquals(movie.title, ((TextView) first.findViewById(R.id.title)).getText().toString());
        ImageView poster = (ImageView) first.findViewById(R.id.poster);
        // Waits for the poster to reach the image loader's disk cache, decodes the cached file's
        // width, then waits until the ImageView's bitmap has that same width.
        idleUntil(() -> DiskCacheUtils.findInCache(movie.getPosterUrl(), ImageLoader.getInstance().getDiskCache()) != null);
        File image = DiskCacheUtils.findInCache(movie.getPosterUrl(), ImageLoader.getInstance().getDiskCache());
        int width = BitmapFactory.decodeFile(image.getPath()).getWidth();
        idleUntil(() -> ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() == width);
    }

    @Test
    public void movieTileOpensTheDetailScreenWithItsMovie() {
        for (int i = 0; i < metro.getChildCount(); i++) {
            View tile = metro.getChildAt(i);
            // Only a free movie (price 0) is used. The loop returns after the first one, and the
            // test fails if the page has none.
            if (tile.getTag() instanceof MetroAdapter.ViewHolder && ((MetroAdapter.ViewHolder) tile.getTag()).movie.price == 0) {
                Movie movie = ((MetroAdapter.ViewHolder) tile.getTag()).movie;
                Intent detail = click(tile);
                assertEquals("com.alnolia.tv.detail.DetailActivity", detail.getComponent().getClassName());
                Bundle extras = detail.getExtras();
                assertEquals(movie.id, extras.getInt("id"));
                assertEquals(movie.type, extras.getInt("type"));
                assertEquals(movie.title, extras.getString("title"));
                assertEquals(movie.productId, extras.getInt("productId"));
                // Tiles on the home page send referer "100".
                assertEquals("100", extras.getString("referer"));
                return;
            }
        }
        throw new AssertionError("no free movie on the home page");
    }

    @Test
    public void extraTilesOpenSearchHistoryAndFavorites() {
        assertEquals("com.alnolia.tv.search.SearchActivity",
                click(metro.findViewById(R.id.extra_search)).getComponent().getClassName());
        assertEquals("com.alnolia.tv.user.HistoryActivity",
                click(metro.findViewById(R.id.extra_history)).getComponent().getClassName());
        assertEquals("com.alnolia.tv.user.FavoriteActivity",
                click(metro.findViewById(R.id.extra_favorite)).getComponent().getClassName());
    }

    @Test
    public void moreTileOpensTheChannelsMovieList() {
        // The tile with view id 1000 is compared against the first channel's type in the list
        // intent.
        View more = metro.findViewById(1000);
        Intent list = click(more);
        assertEquals("com.alnolia.tv.homepage.MovieListActivity", list.getComponent().getClassName());
        assertEquals(DataProxy.getInstance().getHomePage().channels[0].type, list.getStringExtra("channel_tab_info"));
        assertEquals(main.getString(R.string.more_movie), ((TextView) more.findViewById(R.id.more_txt)).getText().toString());
    }

    /** A failed load leaves the tab empty with its notice; coming back to the tab loads it again. */
    @Test
    public void failedLoadShowsTheEmptyViewAndReloadsOnReturn() throws Exception {
        // HomeScreens.newProcess runs before the failure is set, and a new MainActivity is built
        // in place of the one from setUp.
        HomeScreens.newProcess();
        ContentServer.failWith(500, "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = main.findViewById(R.id.empty_view);
        idleUntil(() -> empty.isShown());
        assertEquals(0, main.getMetroWidget().getChildCount());

        ContentServer.recover();
        // After recover, switching to tab 0 and back to tab 1 makes the home tab load again.
        main.getNaviFragment().selectItem(0);
        HomeScreens.idle();
        main.getNaviFragment().selectItem(1);
        idleUntil(() -> main.getMetroWidget().getChildCount() > 0);
        assertTrue(!main.findViewById(R.id.empty_view).isShown());
    }
}
