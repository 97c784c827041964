/*
 * Full-screen GIF search pushed from GifResultsView, which embeds its own results grid and owns a
 * fresh loader seeded with the caller's current data. A non-empty query starts a search on that
 * loader. The loader's data updates come back to this class and are posted to the main thread to
 * refill the grid. Dismissing the search restores the seeded list, and submitting closes the host.
 * setGifService must be called after construction, because it uses the results view built in
 * initContext.
 */
package app.gifs;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;

import app.loader.DataLoader;
import app.loader.GiphyLoader;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.SearchBar.SearchBarListener;
import com.ixnenex.octochat.views.common.SearchBar.SearchBarSubmitListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class GifSearchScreen extends NavBarMenuView implements SearchBarSubmitListener, DataLoader.Listener, SearchBarListener {

    protected SearchGifsView resultsView;
    protected GiphyLoader gifService;
    /**
     * The caller's data array as it was when setGifService ran; it is put back when the search is
     * dismissed.
     */
    protected JSONArray pendingGifs;


    private void refreshGifs(){
        if (gifService != null) {
            resultsView.setGifs(gifService.data);
        }
    }

    @Override
    public void onQueryChanged(String text) {
        if (gifService != null) {
            // Null or empty text starts no search, so the last results stay on screen.
            if (text != null && !text.isEmpty()) {
                gifService.search(text);
            }
        }
    }

    @Override
    public void onSearchSubmit(boolean isClosing) {
        if (isClosing) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        resultsView = new SearchGifsView(context);
        resultsView.setSearchVisible(true);
        addView(resultsView);
        layoutResults();
    }

    /**
     * The restore comes after clear(), making it the last write to data before the grid is
     * refilled with the original list.
     */
    @Override
    public void onSearchDismissed() {
        if (gifService != null){
            gifService.clear();
            gifService.data = pendingGifs;
            resultsView.setGifs(gifService.data);
        }

    }

    protected void layoutResults(){
        int top = dpToPx(56);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = top;
        resultsView.setLayoutParams(lp);
    }

    @Override
    public void onNavBarClick(int navBarIndex, JSONObject item){
        super.onNavBarClick(navBarIndex, item);
        // Only index 3 opens the search bar with focus and keyboard; other indices get only the
        // base handling.
        if(navBarIndex == 3)
        {
            mNavigationView.showSearchViewWithListener(this);
            mNavigationView.navBar.searchBar.searchField.requestFocus();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    /**
     * Builds a new loader instead of reusing the caller's, sharing only its data array by
     * reference, not a copy. The new loader reports to this screen and is given to the grid for
     * load-more. With a null service, the grid gets no initial data and pendingGifs stays as it
     * was. Any loader from an earlier call is cancelled first.
     */
    public void setGifService(GiphyLoader service){
        if (gifService != null) {
            gifService.cancel();
            gifService = null;
        }
        gifService = new GiphyLoader();
        if (service != null) {
            pendingGifs = service.data;
            gifService.data = pendingGifs;
        }
        gifService.listener = this;
        resultsView.setGifsLoadingService(gifService);
        if (service != null) {
            resultsView.setGifs(service.data);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showBackButton();
        this.mNavigationView.showSearchButton();
        mNavigationView.setTitleWithFlag(localize("search_for_a_gif"),
                true);

        // Opens the search bar as soon as the screen appears, focused and with the keyboard shown,
        // so typing can start at once.
        mNavigationView.navBar.searchBar.submitListener = this;
        mNavigationView.showSearchViewWithListener(this);
        mNavigationView.navBar.searchBar.searchField.requestFocus();
        NotificationHub.notifyEvent("SHOW_KEYBOARD");

    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    public GifSearchScreen(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setSearchActive(boolean isLoading) {

    }

    @Override
    public void onSearchBack() {

    }

    public class SearchGifsView extends GifResultsView {

        public SearchGifsView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            // The button would open yet another search screen, so it is detached and its listener
            // dropped.
            searchButton.removeFromParent();
            searchButton.setOnTapListener(null);
        }

        @Override
        protected void openGif(JSONObject gifObj) {
            super.openGif(gifObj);
        }
    }

    private void navigateBack(){
        ChatActionController ca = ChatActionController.getInstance();
        ca.closeHost(getContext());
    }

    /**
     * Searching happens as the query changes; submitting only posts a close of the host screen.
     */
    @Override
    public void onSearchSubmitted(String query) {
        postToMainThread(() -> navigateBack());
    }

    private static void onLoadDone() {

    }

    @Override
    public void serviceWillStartLoading() {

    }

    @Override
    public void serviceDidFinishLoading() {
        postToMainThread(() -> onLoadDone());
    }

    /**
     * Each update reloads the whole grid from the loader's current data array.
     */
    @Override
    public void serviceDataUpdate() {
        // protect nullpointers
        // do this in the main thread
        postToMainThread(() -> refreshGifs());
    }
}
