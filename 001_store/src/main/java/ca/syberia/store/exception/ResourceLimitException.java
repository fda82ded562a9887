package ca.syberia.store.exception;

/**
 * A resource limit has been exceeded.
 */

public class ResourceLimitException extends Exception {
    /**
     * Creates ResourceLimitException.
     */
    public ResourceLimitException() {
    }

    /**
     * Creates ResourceLimitException.
     *
     * @param message error message
     */
    public ResourceLimitException(String message) {
        super(message);
    }
}
