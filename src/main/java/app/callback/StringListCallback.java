/*
 * Delivers a loaded list of strings, or an integer error code.
 */
package app.callback;

import java.util.List;

public interface StringListCallback {
    void onListLoaded(List<String> values);
    void onError(int code);
}
