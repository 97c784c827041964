/*
 * A property read through a receiver of type T; both it and its getter are BooleanCallback of T
 * and V, and getDelegate needs that receiver.
 */
package liveness.property

import callback.BooleanCallback

interface Property1<T, out V> : Property2<V>, BooleanCallback<T, V> {
    /** Represents a Kotlin getter function. */
    interface Getter<in T, out V> : Property2.Getter<V>, BooleanCallback<T, V>

    /** Delegate instance of this property for the given receiver. */
    fun getDelegate(thisRef: T): Any?

    val getter: Getter<T, V>
}
