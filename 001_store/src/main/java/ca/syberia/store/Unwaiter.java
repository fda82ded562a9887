package ca.syberia.store;

/**
 * This interface is a means of unsuspending an object that is running.
 */
public interface Unwaiter {
    /**
     * Unwait an object.
     */
    public void unwait();
}
