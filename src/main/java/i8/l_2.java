package i8;

/**
 * A function of one argument (here the callback for an element a channel could not deliver).
 */
public interface l_2 {
}
