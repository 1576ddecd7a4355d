/*
 * Distinguishes which operator's booking flow and data an order uses.
 */
package app.booking.model;

/**
 * The bus operator of an order. Passed between screens as a Serializable extra ("BusType").
 */
public enum BusBrand {
    BusTypeKingBus, BusTypeUBus;
}
