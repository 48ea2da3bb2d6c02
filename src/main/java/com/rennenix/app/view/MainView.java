package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for main menu actions
 */
public interface MainView {

    /**
     * Handle when user start playing offline game with friends
     */
    void onPlayTogetherClicked(View view);

    /**
     * Handle when user start playing offline game by itself
     */
    void onPlayAloneClicked(View view);

    /**
     * Handle when user start playing online game with friends
     */
    void onPlayWithFriendsClicked(View view);

    /**
     * Handle when user go to app settings section
     */
    void onManageSettingsClicked(View view);

    /**
     * Handle when the user request app help feature
     */
    void onRequestHelpClicked(View view);
}
