/*
 * Static factories for Supplier: ofInstance wraps one fixed object, and memoize wraps a delegate
 * so that its get runs once and later calls reuse the stored result. Both memoizing classes use
 * double-checked locking on a volatile initialized flag. Because value is written before the flag
 * is set, a thread that sees the flag as true also sees value.
 */
package app.supplier;

import java.io.Serializable;
import java.util.Objects;

public abstract class Suppliers {

  public static Supplier ofInstance(final Object instance) {
    return new ConstantSupplier(instance);
  }

  public static Supplier memoize(Supplier supplier) {
    // A supplier that already memoizes is returned unchanged, so wrapping twice adds no second
    // layer. A Serializable delegate gets the variant that can itself be serialized.
    return (supplier instanceof Suppliers.MemoizingSupplier)
        || (supplier instanceof Suppliers.SerializableMemoizingSupplier)
            ? supplier
            : (supplier instanceof Serializable
                ? new Suppliers.SerializableMemoizingSupplier(supplier)
                : new Suppliers.MemoizingSupplier(supplier));
  }

  private static class ConstantSupplier implements Supplier, Serializable {
    final Object instance;

    ConstantSupplier(Object instance) {
      this.instance = instance;
    }

    @Override
    public Object get() {
      return instance;
    }

    @Override
    public String toString() {
      return "Suppliers.ofInstance(" + instance + ")";
    }

    @Override
    public boolean equals(Object obj) {
      if ((obj instanceof ConstantSupplier)) {
        Suppliers.ConstantSupplier that = (Suppliers.ConstantSupplier) obj;
        return ObjectUtil.equal(this.instance, that.instance);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return ObjectUtil.hash(this.instance);
    }
  }

  static class MemoizingSupplier implements Supplier {
    volatile Supplier delegate;
    volatile boolean initialized;
    Object value;

    MemoizingSupplier(Supplier delegate) {
      this.delegate = ((Supplier) Preconditions.checkNotNull(delegate));
    }

    @Override
    public Object get() {
      // If delegate.get throws, initialized stays false and the delegate is kept, so the next call
      // tries it again.
      if (!this.initialized) {
        synchronized (this) {
          if (!this.initialized) {
            Supplier delegate = this.delegate;
            Objects.requireNonNull(delegate);
            this.value = delegate.get();
            this.initialized = true;
            // The delegate is released once its result is stored, and toString then shows the
            // returned value in its place.
            this.delegate = null;
            return this.value;
          }
        }
      }
      return SupplierUtil.unwrap(this.value);
    }

    @Override
    public String toString() {
      Object delegate = this.delegate;
      if (delegate == null) {
        delegate = "<supplier that returned " + this.value + ">";
      }

      return "Suppliers.memoize(" + delegate + ")";
    }
  }

  static class SerializableMemoizingSupplier implements Supplier, Serializable {
    final Supplier delegate;
    /**
     * Both fields are transient, so a deserialized copy starts uninitialized and calls the kept
     * delegate again on its first get.
     */
    transient volatile boolean initialized;
    transient Object value;

    SerializableMemoizingSupplier(Supplier delegate) {
      this.delegate = ((Supplier) Preconditions.checkNotNull(delegate));
    }

    @Override
    public Object get() {
      if (!this.initialized) {
        synchronized (this) {
          if (!this.initialized) {
            this.value = this.delegate.get();
            this.initialized = true;
            return this.value;
          }
        }
      }
      return SupplierUtil.unwrap(this.value);
    }

    @Override
    public String toString() {
      Object delegate = this.initialized
          ? "<supplier that returned " + this.value + ">"
          : this.delegate;
      return "Suppliers.memoize(" + delegate + ")";
    }
  }
}
