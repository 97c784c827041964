/*
 * LiveData base type that pairs its observed value with a fixed key.
 */
package support.keyed;

import androidx.lifecycle.LiveData;

public abstract class KeyedValue<K, T> extends LiveData<T> {

  final K key;

  protected KeyedValue(K key) {
    this.key = key;
  }
}
