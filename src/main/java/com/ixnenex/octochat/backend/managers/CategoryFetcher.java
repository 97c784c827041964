/*
 * Fetches a JSON array from a language-specific endpoint and delivers it to a listener on the main
 * thread. The "$lang" placeholder in the URL template is replaced with the current news language,
 * the response is parsed inside the HTTP callback, and the result is posted through
 * ChatActionController's runOnMainThread so the listener can update UI.
 */
package com.ixnenex.octochat.backend.managers;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.utils.ApiUrls;

import app.config.ThemeHelper;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;

import org.json.JSONArray;

public class CategoryFetcher {
   public RequestHandle fetchCategoryList(final JsonArrayListener listener) {
      String url = ApiUrls.getThingsTodoUrl().replace("$lang", ThemeHelper.getNewsLanguage());
      return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            final JSONArray jsonArray = JsonUtils.parseJsonArray(response);
            // Whatever parseJsonArray returns is forwarded unchanged, including a null result when
            // the body cannot be read as an array.
            ChatActionController.getInstance().runOnMainThread(() -> notifyListener(listener, jsonArray));
         }
      });
   }

   /**
    * The null check happens at delivery time, so a null listener still lets the request run and
    * simply drops the result.
    */
   private static void notifyListener(JsonArrayListener listener, JSONArray jsonArray) {
      if (listener != null) {
         listener.onJsonArray(jsonArray);
      }
   }
}
