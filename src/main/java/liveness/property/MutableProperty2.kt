/*
 * A two-receiver Property22 whose setter is a TripleCallback over D, E, V and
 * LivenessResultHolder, also usable as an Accessor.
 */
package liveness.property

import callback.TripleCallback
import common.LivenessResultHolder

interface MutableProperty2<D, E, V> : Property22<D, E, V>, Property2<V> {
    val setter: Setter<D, E, V>

    /** Represents a Kotlin setter function. */
    interface Setter<in D, in E, V> : Accessor<V>, TripleCallback<D, E, V, LivenessResultHolder>
}
