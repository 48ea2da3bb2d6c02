/*
 * Base presenter that mirrors an activity's lifecycle in three flags and holds its view through a
 * weak reference, so the presenter does not keep a dead view alive. Subclasses must call super in
 * each @CallSuper method, or the flags go stale; onCreate restores saved state before marking the
 * presenter created.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

// Presenter base class for activities
public abstract class ActivityPresenter<T> implements Presenter<T> {

    // Variables
    protected final Context mContext;
    /**
     * get() returns null once the view is collected, so every caller of getView must null-check
     * it.
     */
    protected final WeakReference<T> mView;
    /**
     * Each is set in onCreate, onStart or onResume and cleared in the paired teardown call;
     * subclasses read mIsStarted to decide whether screen changes can run now.
     */
    protected boolean mIsCreated, mIsStarted, mIsResumed;

    // Constructor
    protected ActivityPresenter(@NonNull Context context, @NonNull T view) {

        // Initialize variables
        mContext = context;
        mView = new WeakReference<>(view);

    }

    // Methods to handle state
    @CallSuper
    public void onCreate(Bundle state) {
        // Restoring first means subclass state is in place before mIsCreated turns true; state may
        // be null on a fresh start.
        onRestoreInstanceState(state);
        mIsCreated = true;
    }

    public abstract void onRestoreInstanceState(Bundle state);

    public abstract void onSetContent();

    public abstract void onSaveInstanceState(Bundle state);

    @CallSuper
    public void onStart() {
        mIsStarted = true;
    }

    @CallSuper
    public void onResume() {
        mIsResumed = true;
    }

    @CallSuper
    public void onPause() {
        mIsResumed = false;
    }

    @CallSuper
    public void onStop() {
        mIsStarted = false;
    }

    @CallSuper
    public void onDestroy() {
        mIsCreated = false;
    }

    public void onBackPressed() {
    }

    /**
     * Default reports the item as not handled.
     */
    public boolean onOptionsItemSelected(int itemId) {
        return false;
    }

    // Methods to get context and view
    @Override
    @Nullable
    public Context getContext() {
        return mContext;
    }

    @Override
    @Nullable
    public T getView() {
        return mView.get();
    }

}
