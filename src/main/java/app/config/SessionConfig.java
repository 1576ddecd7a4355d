/*
 * Declares an empty public configuration type with no fields or methods.
 */
package app.config;

public class SessionConfig {
}
