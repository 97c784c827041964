/*
 * Callback receiving the photo filter chosen from a filter tile or the filter list.
 */
package app.editor;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface OnFilterSelectedListener {
    void onFilterSelected(PhotoFilter filter);
}
