/*
 * Names the rows of an order's list view, from the user down to the captcha.
 */
package app.booking.model;

public enum OrderViewColumn {

    OrderViewListRowUser,
    OrderViewListRowStation,
    OrderViewListRowTicketType,
    OrderViewListRowDate,
    OrderViewListRowTime,
    OrderViewListRowReturnDate,
    OrderViewListRowReturnTime,
    OrderViewListCaptcha
}
