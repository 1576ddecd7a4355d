package a8;

/**
 * A continuation: the rest of a suspended computation.
 */
public interface e_2 {
}
