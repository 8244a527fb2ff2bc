/*
 * Returned from onBind so that a client in the same process can call the service object directly.
 */
package unnamed;

import android.os.Binder;

/**
 * Hands the service it was given to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
