package ticket.booking;

/**
 * Base of the web-form clients. WebFormClient holds everything they share; nothing is used from
 * here.
 */
public abstract class BaseClient {
}
