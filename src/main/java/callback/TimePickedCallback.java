package callback;

/** Set on UBusTimeDialog; its only implementation is empty. */
public interface TimePickedCallback {
}
