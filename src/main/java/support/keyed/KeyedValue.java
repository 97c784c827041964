package support.keyed;

import observable.ObservableValue;

public abstract class KeyedValue<K, T> extends ObservableValue<T> {

  /**
   * The key is fixed at construction and is visible only within this package.
   */
  final K key;

  protected KeyedValue(K key) {
    this.key = key;
  }
}
