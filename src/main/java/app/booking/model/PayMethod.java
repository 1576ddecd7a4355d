/*
 * Lists the two ways a KingBus order can be paid for.
 */
package app.booking.model;

/**
 * How a KingBus order is paid: at a station or store, or by credit card.
 */
public enum PayMethod {
    KBusPayWayPayAtStationAndStore, KBusPayWayPayByCreditCard;
}
