/*
 * Lets the user search for GIFs, shows the results in a staggered grid and passes a chosen GIF
 * back to its caller. It listens to the shared GiphyApi only between onStart and onStop. Each
 * search result is filtered, then given to the adapter as a new list when numberOfGifsSearched is
 * 0, or as an appended page otherwise. Submitting a new query clears the adapter, which zeroes the
 * counter, then shows the spinner and starts a search, while GifAdapter requests later pages as
 * the grid nears its end. A successful send from GifFullscreenSendActivity is forwarded as this
 * activity's own result.
 */
package com.zalleria.ui.gifsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class GifSearchActivity extends BaseProximityActionBarActivity implements GiphyApi.Monitor {
    /**
     * Upper bound on the size of the rendition a result would be shown with. Results at or above
     * it are dropped.
     */
    private static final int MAX_GIF_SIZE = 2097152; //2MB
    public static final String GIF_VALUE = "gif_value";
    /**
     * Fallback queries, one of which is picked at random when no initial search was passed in.
     */
    private final String GIF_TEMPLATES[] = {
            "happy",
            "hello",
            "smile",
            "thumbs up",
            "yes"
    };

    private static int numberColumns = 2;
    private SearchView searchView;
    private String initialSearch;
    private GifAdapter adapter;
    private ProgressBar loadingIcon;
    private TextView errorText;
    private RecyclerView gifList;
    /**
     * Shared with GifAdapter: the count of results delivered since the last clear. It decides
     * replace or append and serves as the offset for the next page.
     */
    public int numberOfGifsSearched = 0;
    public String lastSearchText = "";
    public static final int ACTIVITY_RESULT_REQUEST_SEND_GIF = 21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifsearchactivity);

        loadingIcon = (ProgressBar) findViewById(R.id.gif_search_loading);
        errorText = (TextView) findViewById(R.id.gif_search_failed);

        gifList = (RecyclerView) findViewById(R.id.gif_list);
        gifList.setHasFixedSize(true);

        // Optional query from the caller, submitted automatically once the menu is built.
        initialSearch = getIntent().getStringExtra(GIF_VALUE);

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(numberColumns, StaggeredGridLayoutManager.VERTICAL);
        gifList.setLayoutManager(staggeredGridLayoutManager);
        adapter = new GifAdapter(this, numberColumns);
        gifList.setAdapter(adapter);

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GiphyApi.get().addMonitor(this);
    }

    @Override
    protected void onStop () {
        super.onStop();
        GiphyApi.get().removeMonitor(this);
    }

    @Override
    public void onSearchComplete(GiphyApi.SearchResult result) {
        // A null result changes nothing, not even the spinner.
        if (result != null) {
            removeTooBigAndInvalidGIFs(result);

            if(result.data != null) {
                if(numberOfGifsSearched == 0) {
                    adapter.setData(result.data);
                } else {
                    adapter.addData(result.data);
                }
                gifList.setVisibility(View.VISIBLE);
            } else {
                // A page without data shows the error only when nothing is loaded yet, so a failed
                // later page leaves the grid as it is.
                if(numberOfGifsSearched == 0) {
                    errorText.setVisibility(View.VISIBLE);
                }
            }
            if (loadingIcon.getVisibility() == View.VISIBLE) {
                loadingIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rewrites result.data in place, keeping usable results in their order. Results without a
     * non-empty preview URL are skipped. Each remaining result must have its displayed rendition
     * under MAX_GIF_SIZE, chosen by the same orientation rule as GifAdapter. Filtering out
     * everything leaves an empty array rather than null, so onSearchComplete shows an empty grid,
     * not the error.
     */
    private void removeTooBigAndInvalidGIFs(GiphyApi.SearchResult searchResult) {
        if(searchResult == null || searchResult.data == null || searchResult.data.length == 0)
            return;

        List<GiphyApi.GifResult> updatedGifResult = new LinkedList<>();

        for(GiphyApi.GifResult gifResult : searchResult.data) {
            if(gifResult.images == null || gifResult.images.preview_gif == null ||
                    gifResult.images.preview_gif.url == null || gifResult.images.preview_gif.url.length() == 0)
                continue;

            if(gifResult.images.original.height > gifResult.images.original.width) {
                if(gifResult.images.fixed_width.size < MAX_GIF_SIZE) {
                    updatedGifResult.add(gifResult);
                }
            } else {
                if(gifResult.images.fixed_height.size < MAX_GIF_SIZE) {
                    updatedGifResult.add(gifResult);
                }
            }
        }
        searchResult.data = updatedGifResult.toArray(new GiphyApi.GifResult[0]);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Joins words with plus signs for the query, so "thumbs up" becomes "thumbs+up".
     */
    public String querifySearchText(String searchText) {
        return searchText.replace(" ", "+");
    }

    SearchView.OnQueryTextListener searchQueryTextChangeListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String s) {
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Repeating the last query only drops focus, unless the error is showing, in which
            // case it retries. clearData zeroes numberOfGifsSearched, so the coming result is
            // installed through setData.
            if(!lastSearchText.equals(s) || errorText.getVisibility() == View.VISIBLE) {
                adapter.clearData();
                gifList.getLayoutManager().scrollToPosition(0);
                lastSearchText = s;
                errorText.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.VISIBLE);
                gifList.setVisibility(View.GONE);
                GiphyApi.get().search(querifySearchText(s));
                AnalyticsUtils.track("Searched For GIF", "search", s);
            }
            searchView.clearFocus();
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gifsearchmenu, menu);

        final MenuItem searchMenu = menu.findItem(R.id.search);

        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchMenu.getActionView();

        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(searchQueryTextChangeListener);

        MenuItemCompat.setOnActionExpandListener(searchMenu,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        finish();
                        return true;
                    }
                });
        searchMenu.expandActionView();

        // Below KitKat no query is submitted automatically, so the grid stays empty until the user
        // searches.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (initialSearch != null && !"".equals(initialSearch)) {
                // Passing true submits the query, which runs onQueryTextSubmit and starts the
                // first search.
                searchView.setQuery(initialSearch.toLowerCase(), true);
            } else {
                // nextInt can be negative, so the remainder lies from -4 to 4. abs maps it into 0
                // to 4, a valid index into the five templates.
                int randomIndex = Math.abs(new Random().nextInt() % GIF_TEMPLATES.length);
                searchView.setQuery(GIF_TEMPLATES[randomIndex], true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
             default:
                 result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Builds a new layout manager and adapter so the column width is recomputed from the new
        // screen width. The results already loaded are then handed to the new adapter.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(numberColumns, StaggeredGridLayoutManager.VERTICAL);
        gifList.setLayoutManager(staggeredGridLayoutManager);

        GiphyApi.GifResult[] lastSearchData = adapter.getData();
        adapter = new GifAdapter(this, numberColumns);
        gifList.setAdapter(adapter);
        adapter.setData(lastSearchData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful send is handled. A noStill reply keeps the user here with an error,
        // and otherwise the reply with its url and still extras becomes this activity's result.
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_REQUEST_SEND_GIF) {
            if(data.getBooleanExtra("noStill", false)) {
                AndroidUtil.showErrorMessage(this, getResources().getString(R.string
                        .fullscreen_gif_still_load_failed));
            } else {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Gif Search View";
    }
}
