package com.rennenix.app.presenter;

import android.content.Context;

/**
 * The interface that all <b>Presenter</b>s should implement
 */
public interface Presenter<T> {

    /**
     * Implementations here null-check the returned view before every use.
     */
    T getView();

    Context getContext();
}
