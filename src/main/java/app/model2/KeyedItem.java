/*
 * Abstract LiveData base whose instances each carry a fixed key of type K.
 */
package app.model2;

import androidx.lifecycle.LiveData;

public abstract class KeyedItem<K, T> extends LiveData<T>{

    final K key;

    protected KeyedItem(K key) {
        this.key = key;
    }

}
