/*
 * Loads news categories, metadata, category lists, trending items and search results over HTTP,
 * and keeps a persisted set of hidden article ids used to filter some of those lists. Hidden ids
 * live in a JSONObject used as a set and are stored as its string form under the HIDDEN_NEWS_IDS
 * preference. Category-news and search responses reload that set from preferences before
 * filtering. Trending, category and metadata responses are passed through without filtering.
 */
package com.ixnenex.octochat.backend.managers;

import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;

import app.config.ThemeHelper;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsManager {

   /**
    * Used as a set: each key is a hidden article id and each value is an empty string. It is null
    * only after clearHidden, until the next loadHiddenNews.
    */
   private JSONObject hiddenNews;

   NewsManager() {
      loadHiddenNews();
   }

   public RequestHandle fetchCategories(final JsonArrayListener listener) {
      String url = ApiUrls.getNewsUrl().concat("categories/" + ThemeHelper.getNewsLanguage());
      // When parsing gives a null array, the listener receives null.
      return HttpClient.request(url + "?r=toto", null, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONArray jsonArray = JsonUtils.parseJsonArray(response);
            if (jsonArray != null) {
               listener.onJsonArray(jsonArray);
            } else if (listener != null) {
               listener.onJsonArray(null);
            }
         }
      });
   }

   public RequestHandle fetchMetadata(String id, final JsonObjectListener listener) {
      // The id replaces the $newsID placeholder directly in the query string.
      String url = ApiUrls.getNewsUrl().concat("metadata?id=$newsID".replace("$newsID", id));
      return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject news = JsonUtils.parseJsonObject(response);
            // Only the nested "data" object reaches the listener. An unparseable body or a missing
            // "data" key produces null.
            if (news != null && news.has("data")) {
               if (listener != null) {
                  listener.onJsonObject(news.optJSONObject("data"));
               }
            } else if (listener != null) {
               listener.onJsonObject(null);
            }
         }
      });
   }

   public RequestHandle fetchCategoryNews(String categoryID, final JsonArrayListener listener) {
      String url = ApiUrls.getNewsUrl().concat("category/" + categoryID + "/" + ThemeHelper.getNewsLanguage());
      return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            // The set is reloaded from preferences on each response, so the filter matches what is
            // stored when the response arrives rather than at construction.
            loadHiddenNews();
            if (json != null && json.has("list")) {
               listener.onJsonArray(withoutHidden(json.optJSONArray("list")));
            } else if (listener != null) {
               listener.onJsonArray(null);
            }
         }
      });
   }

   public RequestHandle requestNews(final JsonArrayListener listener) {
      // Unlike category news and search, the trending list is forwarded without removing hidden
      // items.
      String url = ApiUrls.getNewsUrl().concat("trending/" + ThemeHelper.getNewsLanguage());
      return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            if (listener != null) {
               listener.onJsonArray(json != null ? json.optJSONArray("list") : null);
            }
         }
      });
   }

   public RequestHandle searchNews(String query, final JsonArrayListener listener) {
      String url = ApiUrls.getNewsSearchUrl().replace("$lang", ThemeHelper.getNewsLanguage());
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "query", query);
      // The query is sent as a JSON body instead of in the URL.
      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            if (response != null) {
               JSONObject json = JsonUtils.parseJsonObject(response);
               loadHiddenNews();
               // A missing or non-array "results" field yields null. Otherwise the list is
               // filtered through withoutHidden before delivery.
               if (json == null || json.optJSONArray("results") == null) {
                  if (listener != null) {
                     listener.onJsonArray(null);
                  }
               } else {
                  JSONArray list = json.optJSONArray("results");
                  list = withoutHidden(list);
                  if (listener != null) {
                     listener.onJsonArray(list);
                  }
               }
            } else if (listener != null) {
               listener.onJsonArray(null);
            }
         }
      });
   }

   /**
    * Adding an id that is already hidden only overwrites its empty value. The whole set is
    * reserialized and saved on each call.
    */
   public void hideNews(String articleId) {
      if (hiddenNews == null)
         hiddenNews = new JSONObject();
      JsonUtils.putString(hiddenNews, articleId, "");
      AppPreferences.instance.putString("HIDDEN_NEWS_IDS", hiddenNews.toString());
   }

   /**
    * After this call, isHidden and hasHiddenNews treat the null set as empty until loadHiddenNews
    * runs again.
    */
   public void clearHidden() {
      hiddenNews = null;
      AppPreferences.instance.removeKey("HIDDEN_NEWS_IDS");
   }

   public boolean isHidden(String newsID) {
      return hiddenNews != null && hiddenNews.has(newsID);
   }

   public boolean hasHiddenNews() {
      return hiddenNews != null && hiddenNews.length() > 0;
   }

   public void loadHiddenNews() {
      // A missing or unparseable stored string becomes an empty object, so hiddenNews is never
      // null after this method.
      hiddenNews = JsonUtils.parseJsonObject(AppPreferences.instance.getJsonString("HIDDEN_NEWS_IDS"));
      if (hiddenNews == null)
         hiddenNews = new JSONObject();
   }

   /**
    * Returns a new array and never null. Entries that are not objects or that lack an "id" are
    * dropped as well as hidden ones. For example, [{id:"a"},{id:"b"},{title:"x"}] with "b" hidden
    * gives [{id:"a"}].
    */
   public JSONArray withoutHidden(JSONArray list) {
      JSONArray visible = new JSONArray();
      if (list != null && list.length() > 0) {
         for (int i=0, s=list.length(); i<s; i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
               if (item.has("id") && !isHidden(item.optString("id")))
                  visible.put(item);
            }
         }
      }
      return visible;
   }
}
