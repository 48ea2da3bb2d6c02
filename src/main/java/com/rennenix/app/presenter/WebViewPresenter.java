/*
 * A presenter with no view of its own: content setup and saving and restoring instance state all
 * do nothing.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class WebViewPresenter extends ActivityPresenter {

    public static WebViewPresenter newInstance(@NonNull Context context) {
        return new WebViewPresenter(context);
    }

    protected WebViewPresenter(@NonNull Context context) {
        super(context, null);
    }

    @Override
    public void onSetContent() {}

    @Override
    public void onRestoreInstanceState(Bundle inState) {}

    @Override
    public void onSaveInstanceState(Bundle outState) {}
}
