/*
 * Combines Classifier and Annotated and requires a non-null name string.
 */
package liveness.property

/** Annotated declaration that exposes its name. */
interface Nameable<out V> : Classifier, Annotated {
    val name : String
}
