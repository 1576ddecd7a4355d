/*
 * Declares an empty public options type with no members.
 */
package app.options;

public class SessionOptions {
}
