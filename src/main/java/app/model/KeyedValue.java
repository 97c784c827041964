/*
 * Mutable pair of a string key and a value of any type; the one-argument constructor leaves value
 * null.
 */
package app.model;

public class KeyedValue<T> {
    public String key;
    public T value;

    public KeyedValue(String key) {
        this(key, null);
    }

    public KeyedValue(String key, T value) {
        this.key = key;
        this.value = value;
    }
}
