/*
 * Defines exactly two bus kinds: kBusTypeThreeRow and kBusTypeFourRow.
 */
package app.booking.model;

public enum BusType {
	kBusTypeThreeRow, kBusTypeFourRow;
}
