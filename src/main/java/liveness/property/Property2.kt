/*
 * The base of the property types here: a Callable of V with const and lateinit flags, whose
 * Getter, an Invokable of V, every getter type extends.
 */
package liveness.property

interface Property2<out V> : Callable<V> {
    /** Returns `true` if this property has been declared `const`. */
    val isConst: Boolean
    /** Returns `true` if this property has been declared `lateinit`. */
    val isLateinit: Boolean

    /** Represents a Kotlin getter function. */
    interface Getter<out V> : Invokable<V>
}
