/*
 * Lets a presenter bind to and unbind from a background service.
 */
package com.rennenix.app.presenter;

public interface ServicePresenter {
    void onBindService();
    void onUnbindService();
}
