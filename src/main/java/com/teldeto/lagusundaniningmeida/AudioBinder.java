package com.teldeto.lagusundaniningmeida;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder the app's services return from onBind: it hands a bound client its service, held weakly so that a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class AudioBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
