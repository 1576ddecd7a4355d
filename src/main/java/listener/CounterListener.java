/*
 * Declares a single callback that receives one int position.
 */
package listener;

/** The info button of a ticket type row; the argument is the row's position. */
public interface CounterListener {
  void onInfoClick(int position);
}
