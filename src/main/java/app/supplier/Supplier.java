/*
 * Declares a single method that produces an Object on demand.
 */
package app.supplier;

public interface Supplier {

  Object get();
}
