/*
 * Extends ArrayWrapper and always builds it with false; the protected constructor leaves creation
 * to subclasses and package code.
 */
package app.stream;

import wrapper.ArrayWrapper;

public class StreamBase extends ArrayWrapper
{

  protected StreamBase()
  {
    super(false);
  }
}
