package ca.syberia.store.exception;

/**
 * Store version is incompatible.
 */
public class IncompatibleVersionStoreException extends StoreException {

    /**
     * Creates IncompatibleVersionStoreException.
     */
    public IncompatibleVersionStoreException() {
    }

    /**
     * Creates IncompatibleVersionStoreException.
     *
     * @param message error message
     * @param cause nested exception
     */
    public IncompatibleVersionStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates IncompatibleVersionStoreException.
     *
     * @param message error message
     */
    public IncompatibleVersionStoreException(String message) {
        super(message);
    }

    /**
     * Creates IncompatibleVersionStoreException.
     *
     * @param cause nested exception
     */
    public IncompatibleVersionStoreException(Throwable cause) {
        super(cause);
    }
}
