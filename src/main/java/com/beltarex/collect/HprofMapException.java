/*
 * Unchecked exception the maps throw when an insert finds its key already present.
 */
package com.beltarex.collect;

public final class HprofMapException extends RuntimeException {
  HprofMapException(String message) {
    super(message);
  }
}
