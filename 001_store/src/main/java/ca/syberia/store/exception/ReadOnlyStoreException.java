package ca.syberia.store.exception;

/**
 * Store is in Read-Only mode.
 */
public class ReadOnlyStoreException extends StoreException {

    /**
     * Short display text; null unless given to a constructor.
     */
    private String m_shortMessage;

    /**
     * Creates ReadOnlyStoreException.
     */
    public ReadOnlyStoreException() {
    }

    /**
     * Creates ReadOnlyStoreException.
     *
     * @param message error message
     * @param shortMessage short version of message
     */
    public ReadOnlyStoreException(String message, String shortMessage) {
        super(message);
        m_shortMessage = shortMessage;
    }

    /**
     * Creates ReadOnlyStoreException.
     *
     * @param message error message
     * @param shortMessage short version of message
     * @param cause nested exception
     */
    public ReadOnlyStoreException(String message, String shortMessage,
                                  Throwable cause) {
        super(message, cause);
        m_shortMessage = shortMessage;
    }

    /**
     * Creates ReadOnlyStoreException.
     *
     * @param cause nested exception
     */
    public ReadOnlyStoreException(Throwable cause) {
        super(cause);
    }

    /**
     * Gets short message.
     *
     * @return short version of message
     */
    public String getShortMessage() {
        return m_shortMessage;
    }

}
