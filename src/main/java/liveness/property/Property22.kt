/*
 * A property read through two receivers D and E; it and its getter are ResultCallback of D, E and
 * V, and getDelegate takes both receivers in that order.
 */
package liveness.property

import callback.ResultCallback

interface Property22<in D, in E, out V> : Property2<V>, ResultCallback<D, E, V> {
    /** Represents a Kotlin getter function. */
    interface Getter<in D, in E, out V> : Property2.Getter<V>, ResultCallback<D, E, V>

    /** Delegate instance of this property for the given receivers. */
    fun getDelegate(thisRef: D, property: E): Any?

    val getter: Getter<D, E, V>
}
