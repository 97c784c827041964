/*
 * Runnable for a loading thread. It closes the stale cursor it was given, if there is one, and
 * then asks the gallery to build albums from the new data.
 */
package com.ixnenex.octochat.views.common;

import android.database.Cursor;

class LoadMediaTask implements Runnable {

      final AlbumGalleryView outer;
      final Cursor cursor;
      final Object data;
      LoadMediaTask(AlbumGalleryView outer, Cursor cursor, Object data){
          this.outer = outer;
          this.cursor = cursor;
          this.data = data;
      }
    @Override
    public void run() {
        if(cursor != null)
            cursor.close();
        outer.loadMediaFromCursor(data);
    }
}
