/*
 * Signals a bad command line or failed setup in the store tool; its four constructors just pass
 * message and cause up to StoreException.
 */
package ca.syberia.store.tool;

import ca.syberia.store.exception.StoreException;

public class StoreToolException extends StoreException {
    
    public StoreToolException() {
    }

    public StoreToolException(String message,
                              Throwable cause) {
        super(message,
              cause);
    }

    public StoreToolException(String message) {
        super(message);
    }

    public StoreToolException(Throwable cause) {
        super(cause);
    }

}
