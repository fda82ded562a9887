package ca.syberia.store.exception;

/**
 * Invalid settings exception
 */
public class InvalidSettingsException extends InvalidDataException {
    /**
     * Creates InvalidSettingsException.
     */
    public InvalidSettingsException() {
    }

    /**
     * Creates InvalidSettingsException.
     *
     * @param message error message
     */
    public InvalidSettingsException(String message) {
        super(message);
    }
}
