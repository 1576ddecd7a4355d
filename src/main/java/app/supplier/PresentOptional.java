/*
 * Optional whose value is always present: get returns the object passed to the constructor, and
 * equals, hashCode and toString all derive from that object, e.g. toString of a held 5 gives
 * "Optional.of(5)".
 */
package app.supplier;

final class PresentOptional extends Optional {
  private final Object value;

  PresentOptional(Object value) {
    this.value = value;
  }

  @Override public boolean isPresent() {
    return true;
  }

  @Override public Object get() {
    return value;
  }

  @Override public boolean equals(Object object) {
    if (object instanceof PresentOptional) {
      PresentOptional other = (PresentOptional) object;
      // Two instances are equal exactly when their held values are equal, and a null held value
      // makes this call throw NullPointerException.
      return value.equals(other.value);
    }
    return false;
  }

  @Override public int hashCode() {
    return 0x598df91c + value.hashCode();
  }

  @Override public String toString() {
    return "Optional.of(" + value + ")";
  }

}
