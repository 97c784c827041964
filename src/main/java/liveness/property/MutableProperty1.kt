/*
 * A receiver-typed Property1 whose setter is a ResultCallback taking the receiver T and value V
 * and yielding LivenessResultHolder.
 */
package liveness.property

import callback.ResultCallback
import common.LivenessResultHolder

interface MutableProperty1<T, V> : Property1<T, V>, Property2<V> {
    val setter: Setter<T, V>

    /** Represents a Kotlin setter function. */
    interface Setter<in T, V> : Accessor<V>, ResultCallback<T, V, LivenessResultHolder>
}
