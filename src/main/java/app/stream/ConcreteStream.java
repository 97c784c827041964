/*
 * Gives StreamBase a public no-argument constructor, because the base class's own constructor is
 * protected.
 */
package app.stream;

public class ConcreteStream extends StreamBase {

}
