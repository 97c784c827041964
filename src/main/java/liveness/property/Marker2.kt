/*
 * Adds no members to Annotated; implementing types are Annotated by inheritance.
 */
package liveness.property

interface Marker2 : Annotated
