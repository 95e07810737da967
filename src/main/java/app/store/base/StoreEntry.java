package app.store.base;

/** An entry of a BaseStore: the store keeps arrays of them and calls no member. */
public class StoreEntry {
}
