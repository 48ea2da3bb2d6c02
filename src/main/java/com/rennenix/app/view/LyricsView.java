package com.rennenix.app.view;

/**
 * Interface for pick lyrics action
 */
public interface LyricsView<T, V> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle when tab selection changes
     * @param position Tab position
     */
    void onTabSelected(int position);

    /**
     * Handle when a list item has been clicked
     */
    void onItemClicked(T item);

    /**
     * Handle when data adapter for list view has changed
     */
    void onInvalidateList();

    /**
     * Get the active game mode
     * @return Game mode
     */
    V getGameMode();

    /**
     * Set the text for title
     * @param title Title text
     */
    void setTitleText(String title);

    /**
     * Set active tab for tab view
     * @param tab Tab position
     */
    void setTabSelected(int tab);
}
