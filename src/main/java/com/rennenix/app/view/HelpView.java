package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for help action
 */
public interface HelpView {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle when user clicks on close help button
     */
    void onCloseHelpClicked(View view);

    /**
     * Handle when user clicks on next tip button
     */
    void onNextTipClicked(View view);

    /**
     * Get the tip number
     * @return Tip number
     */
    int getTipNumber();

    /**
     * Set the text for tip
     * @param text Tip text
     */
    void setTipText(String text);

    /**
     * Set the text for next tip button
     * @param text Next tip text
     */
    void setNextTipText(String text);

    /**
     * Set the text for tip count
     * @param count Tip count text
     */
    void setTipCountText(String count);

    /**
     * Set the controller tip view resource
     * @param tipResource Tip view resource
     */
    void setTipResource(int tipResource);

}
