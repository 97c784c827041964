/*
 * A Property0 whose setter is both an Accessor and a BooleanCallback of the value and
 * LivenessResultHolder.
 */
package liveness.property

import callback.BooleanCallback
import common.LivenessResultHolder

interface MutableProperty0<V> : Property0<V>, Property2<V> {
    val setter: Setter<V>

    /** Represents a Kotlin setter function. */
    interface Setter<V> : Accessor<V>, BooleanCallback<V, LivenessResultHolder>
}
