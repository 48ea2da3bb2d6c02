package com.rennenix.app.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;

/**
 * View class to display rating bar
 */
public class RateView extends AppCompatRatingBar {

    // Rating gradations
    private static final int STEP_SIZE = 1;
    // Maximum allowed rating
    private static final int MAX_RATE = 5;

    // Rating bar constructor
    public RateView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    // Rating bar constructor
    public RateView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // initView runs after super has applied XML attributes. Its fixed five stars, maximum of 5
        // and step of 1 therefore replace any numStars, max or stepSize from the layout, so
        // ratings take whole values from 0 to 5.
        initView(context, attributeSet, 0);
    }

    // Rating bar constructor
    public RateView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context, attributeSet, defStyleAttr);
    }

    /**
     * Initialize view
     * @param context View context
     * @param attributeSet View attribute set
     * @param defStyleAttr View style attributes
     */
    private void initView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // Set maximum rating of the rating bar
        setMax(MAX_RATE);
        // Set maximum number of rating bar stars
        setNumStars(MAX_RATE);
        // Set defined rating gradation
        setStepSize(STEP_SIZE);
    }
}
