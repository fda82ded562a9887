package ca.syberia.store;

/** Defines the common <code>Store</code> functionality for
  * storing and retreiving data that are used by both remote
  * and local stores.
  *
  * @see Store
  * @see RetrievalStore
  */
public interface PutGetStore
  extends GetStore, PutStore
{}
