/*
 * Builds an empty horizontal row and starts a background fetch of the first page of the list for
 * the type argument. When the fetch returns, it fills the row with buttons for up to six titles,
 * leaving out the one whose id was passed in. Each button opens DetailActivity with that title's
 * id, type, product id and title.
 */
package com.alnolia.tv.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alnolia.tv.data.Category;
import com.alnolia.tv.data.DataProxy;
import com.alnolia.tv.data.Movie;
import com.alnolia.tv.data.MovieList;

/**
 * A row of other titles of the same channel type (the first page of its list); a click opens
 * their detail page.
 */
public class RelateMovieListFragment extends Fragment {
    /**
     * Cap on buttons in the row; titles after the sixth button are skipped.
     */
    private static final int MAX_COUNT = 6;

    private LinearLayout row;

    public static RelateMovieListFragment newInstance(String type, int id) {
        RelateMovieListFragment fragment = new RelateMovieListFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Runs on the thread pool executor, so the fetch does not wait behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void, Void, MovieList>() {
            @Override
            protected MovieList doInBackground(Void... params) {
                return DataProxy.getInstance().getMovies(new Category(), 1, getArguments().getString("type"));
            }

            @Override
            protected void onPostExecute(MovieList list) {
                // isAdded guards against the fragment having been detached while the fetch ran,
                // when getActivity would give no context for new buttons.
                if (list != null && list.items != null && isAdded()) {
                    showMovies(list.items);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return row;
    }

    private void showMovies(Movie[] movies) {
        int id = getArguments().getInt("id");
        for (final Movie movie : movies) {
            // The current title is dropped and the cap is read from the row's children. With 8
            // results that include the current title, 6 buttons appear and the last result is
            // skipped without leaving the loop.
            if (movie.id == id || row.getChildCount() >= MAX_COUNT) {
                continue;
            }
            Button button = new Button(getActivity());
            button.setText(movie.title);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("id", movie.id);
                    intent.putExtra("type", movie.type);
                    intent.putExtra("productId", movie.productId);
                    intent.putExtra("title", movie.title);
                    startActivity(intent);
                }
            });
            row.addView(button);
        }
    }
}
