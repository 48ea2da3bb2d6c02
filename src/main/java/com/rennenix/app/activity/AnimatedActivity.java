/*
 * Declares the hooks an activity uses to play its enter and exit animations.
 */
package com.rennenix.app.activity;

public interface AnimatedActivity {
    void onEnterAnimation();
    void onExitAnimation();
}
