package com.rennenix.app.model;

/**
 * The way a game is played; sent between screens as the Serializable extra "game_mode".
 */
public enum GameMode {
    PLAY_TOGETHER, PLAY_WITH_FRIENDS, PLAY_ALONE
}
