package app.model2;

import app.model.Item;

/**
 * The key is fixed at construction and visible only within this package.
 */
public abstract class KeyedItem<K, T> extends Item<T>{

    final K key;

    protected KeyedItem(K key) {
        this.key = key;
    }

}
