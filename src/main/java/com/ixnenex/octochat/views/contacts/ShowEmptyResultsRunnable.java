/*
 * Shows the no-results state on the main thread: restores the full list behind the scenes, shows
 * the not-found message with $text replaced by the query, and hides the list.
 */
package com.ixnenex.octochat.views.contacts;

import android.view.View;

import app.config.ThemeHelper;

class ShowEmptyResultsRunnable implements Runnable {
   final ContactPickerView picker;
   final String query;

   @Override
   public void run() {
      ContactPickerView view = this.picker;
      view.showContacts(view.contactItems);
      this.picker.setEmptyMessageHidden(Boolean.FALSE);
      this.picker.emptyMessageView.setText(ThemeHelper.getString("results_not_found").replace("$text", this.query));
      // GONE, not INVISIBLE, so the list gives up its space to the message.
      this.picker.recyclerView.setVisibility(View.GONE);
   }

   ShowEmptyResultsRunnable(ContactPickerView picker, String query) {
      this.picker = picker;
      this.query = query;
   }
}
