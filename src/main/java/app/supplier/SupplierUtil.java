/*
 * A package-only helper whose unwrap returns its argument unchanged, nulls included.
 */
package app.supplier;

final class SupplierUtil {

  private SupplierUtil() {
  }

  /**
   * Hands back a memoized value as stored, so later get() calls return what the first one did.
   */
  static Object unwrap(Object value) {
    return value;
  }
}
