/*
 * Singleton BaseStore subclass, created on first getInstance and kept in BaseStore's static field.
 */
package app.store;

import app.store.base.BaseStore;

public class DataStore extends BaseStore {
    protected DataStore() {}

    public static DataStore getInstance() {
        if(instance == null) {
            instance = new DataStore();
        }
        return (DataStore)instance;
    }
}
