/*
 * Shows search results already in the adapter by rebinding every row, hiding the not-found message
 * and making the list visible again.
 */
package com.ixnenex.octochat.views.contacts;

import android.view.View;

class ShowResultsRunnable implements Runnable {
   final ContactPickerView picker;

   @Override
   public void run() {
      this.picker.adapter.notifyDataSetChanged();
      this.picker.setEmptyMessageHidden(Boolean.TRUE);
      this.picker.recyclerView.setVisibility(View.VISIBLE);
   }

   ShowResultsRunnable(ContactPickerView picker) {
      this.picker = picker;
   }
}
