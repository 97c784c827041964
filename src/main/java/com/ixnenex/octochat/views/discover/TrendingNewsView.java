/*
 * Shows trending news in the inherited news view without its category menu and adds a local text
 * search. loadMenu requests the news, drops hidden entries through pushManager, keeps the result
 * in cachedNews and shows it. onSearchSubmitted filters cachedNews and shows either the matches or
 * the full list with an alert. reloadCategory simply loads again.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;

import app.listener.JsonArrayListener;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trending news view with a local search over the loaded news.
 */
public class TrendingNewsView extends AllNewsView {

	public TrendingNewsView(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
	}

	@Override
	public void viewWillAppear(Boolean becomingVisible) {
		super.viewWillAppear(becomingVisible);
		mNavigationView.setTitleWithFlag(localize("trending_news"), true);
		// When called with false, the news is requested again.
		if (!becomingVisible) {
			reloadCategory();
		}
	}

	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
		// The menu is collapsed to zero height, and the list is moved up by 56dp and then down by
		// 10dp, a net shift of 46dp.
		layoutParams.height = 0;
		menuView.setLayoutParams(layoutParams);

		FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) newsList.getLayoutParams();
		listParams.topMargin -= dpToPx(56);
		listParams.topMargin += dpToPx(10);
		newsList.setLayoutParams(listParams);
	}

	@Override
	protected void loadMenu() {
		request = ServiceManager.getInstance().groupManager.requestNews(new JsonArrayListener() {
			@Override
			public void onJsonArray(JSONArray entryArray) {
				// The processed array is kept in cachedNews so searches filter what was last
				// loaded.
				cachedNews = ServiceManager.getInstance().pushManager.withoutHidden(entryArray);
				showNewsList();
				newsList.setDataArray(cachedNews);
			}
		});
	}

	@Override
	public void onSelected(JSONObject data) {
		// NOOP
	}

	@Override
	public void onSearchSubmitted(String searchKey) {
		NotificationHub.notifyEvent("CLOSE_KEYBOARD");
		// The keyboard is closed first; a null or empty key restores the full list.
		if(searchKey == null || searchKey.isEmpty()) {
			restoreNews();
		} else {
			// Matching is a case-insensitive substring search over title, description, source and
			// categories.
			String lowerKey = searchKey.toLowerCase();
			// With nothing cached, the search does nothing beyond closing the keyboard.
			if(cachedNews != null && cachedNews.length() > 0) {
				int count = cachedNews.length();
				JSONArray searchResult = new JSONArray();
				for(int i=0; i<count; i++) {
					JSONObject data = cachedNews.optJSONObject(i);
					if(data != null) {
						String title = data.optString("title").toLowerCase();
						String desc = data.optString("description").toLowerCase();
						String source = data.optString("source").toLowerCase();
						JSONArray categoryArray = data.optJSONArray("category");
						String categories = "";
						if(categoryArray != null && categoryArray.length() > 0) {
							int categoryCount = categoryArray.length();
							for(int j=0; j<categoryCount; j++) {
								String category = categoryArray.optString(j).toLowerCase();
								// Categories are joined with trailing commas, so ["Tech","World"]
								// becomes "tech,world,".
								categories = categories.concat(category) + ",";
							}
						}
						if(title.contains(lowerKey) || desc.contains(lowerKey) || source.contains(lowerKey) || categories.contains(lowerKey)) {
							searchResult.put(data);
						}
					}
				}
				if(searchResult.length() > 0) {
					newsList.setDataArray(searchResult);
				} else {
					// With no match, the full list is restored and an alert shows the text with
					// the key in place of $searchKey.
					restoreNews();
					String noResultStr = localize("no_data_for_key").replace("$searchKey", searchKey);
					App.instance.showAlertPopup(noResultStr);
				}
			}
		}
	}

	@Override
	protected void reloadCategory() {
		loadMenu();
	}

	protected void onEmptyState() {
	}

	protected void onSearchChanged(String text) {
	}
}
