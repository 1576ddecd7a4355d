/*
 * Declares an empty final type that cannot be subclassed.
 */
package app.factory;

public final class Module {
}
