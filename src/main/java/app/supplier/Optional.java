/*
 * Only classes in this package can subclass it, and of rejects null through checkNotNull's
 * NullPointerException.
 */
package app.supplier;

/**
 * An immutable holder of a non-null value, or of none.
 */
public abstract class Optional {

  Optional() {
  }

  public static Optional of(Object reference) {
    return new PresentOptional(Preconditions.checkNotNull(reference));
  }

  public abstract boolean isPresent();

  public abstract Object get();
}
