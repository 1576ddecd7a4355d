/*
 * Null-safe equality and hashing: two nulls are equal, and null hashes to 0.
 */
package app.supplier;

public final class ObjectUtil {

  private ObjectUtil() {
  }

  public static boolean equal(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  public static int hash(Object object) {
    return object == null ? 0 : object.hashCode();
  }
}
