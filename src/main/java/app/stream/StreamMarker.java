/*
 * Declares an empty public class with no fields or methods.
 */
package app.stream;

public class StreamMarker {

}
