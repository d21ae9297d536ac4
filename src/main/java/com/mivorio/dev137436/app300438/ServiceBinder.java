package com.mivorio.dev137436.app300438;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients. It holds the service only through a
 * WeakReference, so serviceRef.get() may yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
