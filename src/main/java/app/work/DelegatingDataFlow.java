/*
 * Wraps another DataStorage: getData is forwarded unchanged, while collect hands the upstream a
 * new UpdateTransform built around the caller's function instead of the function itself.
 */
package app.work;

import data.DatabaseHelper;
import flows.DataFlow;
import functions.BinaryFunction;
import store.DataStorage;

public final class DelegatingDataFlow implements DataStorage {
    public final DataStorage upstream;
    public DelegatingDataFlow(final DataStorage upstream) {
        super();
        this.upstream = upstream;
    }
    @Override
    public final Object collect(
            final BinaryFunction supervisorScope, final DatabaseHelper collector) {
        // Each collect call builds a fresh wrapper, and the collector argument is passed through
        // untouched.
        return this.upstream.collect(new UpdateTransform(supervisorScope, null, 0), collector);
    }
    @Override
    public final DataFlow getData() {
        return this.upstream.getData();
    }
}
