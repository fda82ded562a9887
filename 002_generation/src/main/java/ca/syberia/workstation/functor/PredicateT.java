package ca.syberia.workstation.functor;

/**
 * A test on a value.
 */
public interface PredicateT<T>
{
	/**
	 * True to accept the input (or to go on).
	 */
	boolean test(T a_input);
}
