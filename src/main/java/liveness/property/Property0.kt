/*
 * A Property2 without receivers; it and its getter are ValueCallback of V, and it exposes an
 * untyped delegate.
 */
package liveness.property

import callback.ValueCallback

interface Property0<V> : Property2<V>, ValueCallback<V> {
    /** Delegate instance of this property. */
    val delegate: Any?

    val getter: Getter<V>

    /** Represents a Kotlin getter function. */
    interface Getter<out V> : Property2.Getter<V>, ValueCallback<V>
}
