/*
 * Returns its argument unchanged, or throws a message-less NullPointerException on null.
 */
package app.supplier;

public final class Preconditions {

  private Preconditions() {
  }

  public static Object checkNotNull(Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
