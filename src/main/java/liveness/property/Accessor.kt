/*
 * An Invokable over LivenessResultHolder that every setter type in this package extends.
 */
package liveness.property

import common.LivenessResultHolder

interface Accessor<out V> : Invokable<LivenessResultHolder>
