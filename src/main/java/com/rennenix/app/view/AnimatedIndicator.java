package com.rennenix.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennenix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View class to display animated indicator on horizontal progress bar
 */
public class AnimatedIndicator extends FrameLayout {

    // View context
    private Context mContext;

    // Indicator properties
    private int mAnimationResource;
    private int mIndicatorResource;
    /**
     * Number of child indicators and of entries in mAnimations. startAnimation and stopAnimation
     * call getChildAt(i) for every index below this value, so it must always match the children
     * built by setMaxAnimations.
     */
    private int mMaxAnimations;

    // Indicator layout properties
    private int mLeftMargin;
    /**
     * Margins are in pixels. getDimensionPixelSize converts XML dimensions, while the setters take
     * pixels as given.
     */
    private int mRightMargin;
    private int mTopMargin;
    private int mBottomMargin;

    // List of animations
    private List<Animation> mAnimations = new ArrayList<>();

    // View constructor
    public AnimatedIndicator(Context context) {
        super(context);
        // With no attribute set, every field stays 0, so no indicators exist until
        // setMaxAnimations is called with a positive count.
        initView(context, null, 0);
    }

    // View constructor
    public AnimatedIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context, attributeSet, 0);
    }

    // View constructor
    public AnimatedIndicator(Context context, AttributeSet attributeSet, int defStyleAttr) {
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
        // Store view context
        mContext = context;
        // The numeric indices must follow the attribute order declared in
        // R.styleable.AnimatedIndicator. Index 0 is not read here.
        if (attributeSet != null) {
            // Read view attributes
            TypedArray attributesArray = context.obtainStyledAttributes(attributeSet, R.styleable.AnimatedIndicator, defStyleAttr, 0);
            // Set indicator resource
            mIndicatorResource = attributesArray.getResourceId(1, 0);
            // Set animation resource
            mAnimationResource = attributesArray.getResourceId(2, 0);
            // Set number of animated indicators
            mMaxAnimations = attributesArray.getInt(3, 0);
            // Set indicator layout properties
            mLeftMargin = attributesArray.getDimensionPixelSize(4, 0);
            mRightMargin = attributesArray.getDimensionPixelSize(5, 0);
            mTopMargin = attributesArray.getDimensionPixelSize(6, 0);
            mBottomMargin = attributesArray.getDimensionPixelSize(7, 0);
            // Free resources
            attributesArray.recycle();
        }
        // Apply maximum number of animated indicators
        setMaxAnimations(mMaxAnimations);
    }

    /**
     * Get indicator view
     * @return Indicator view
     */
    private View getIndicatorView() {
        // Create indicator view
        ImageView indicatorView = new ImageView(mContext);
        // Set indicator resource
        indicatorView.setImageResource(mIndicatorResource);
        // Create layout parameters
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Set layout margin
        layoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
        // Set layout gravity
        layoutParams.gravity = Gravity.CENTER;
        // Apply layout parameters to indicator
        indicatorView.setLayoutParams(layoutParams);
        // Return indicator view
        return indicatorView;

    }

    /**
     * Get animation for indicator
     * @return Animation for indicator
     */
    private Animation getViewAnimation() {
        // Load animation
        return AnimationUtils.loadAnimation(mContext, mAnimationResource);
    }

    /**
     * Start animation on the first indicator that is not yet animated
     */
    public void startAnimation() {
        // Loop through child views
        for (int i = 0; i < mMaxAnimations; i++) {
            // Get child view
            View view = getChildAt(i);
            // Check if view have animation applied
            if (view.getAnimation() == null) {
                // Start associated animation
                view.startAnimation(mAnimations.get(i));
                // Break from loop if animation was started
                break;
            }
        }
    }

    /**
     * Stop view animation
     */
    public void stopAnimation() {
        // Loop through child views
        for (int i = 0; i < mMaxAnimations; i++) {
            // Get child view
            View view = getChildAt(i);
            // Check if view have animation applied
            if (view.getAnimation() != null) {
                // Stop view animation
                view.clearAnimation();
            }
        }
    }

    /**
     * Set maximum number of animated indicators
     * @param maxAnimations Maximum number of animated indicators
     */
    public void setMaxAnimations(int maxAnimations) {
        // Set maximum number of animated indicators
        mMaxAnimations = maxAnimations;
        // Remove all local indicator views
        removeAllViews();
        // Remove all local animations
        mAnimations.clear();
        // Create new indicator views
        for (int i = 0; i < mMaxAnimations; i++) {
            // Views and animations are added in the same order, so child i is always paired with
            // mAnimations.get(i). Each indicator gets its own loaded Animation instance.
            // startAnimation finds the first child whose getAnimation() is null, so repeated calls
            // light indicators one by one. For example, with 3 indicators, calls one to three
            // animate children 0, 1 and 2, and a fourth call does nothing until stopAnimation
            // clears them.
            addView(getIndicatorView());
            // Create new animations
            mAnimations.add(getViewAnimation());
        }
    }

    /**
     * Get number of animated indicators
     * @return Number of animated indicators
     */
    public int getMaxAnimations() {
        return mMaxAnimations;
    }

    /**
     * Set indicator resource
     * @param indicatorResource Indicator resource
     */
    public void setIndicatorResource(int indicatorResource) {
        // Only indicators created by a later setMaxAnimations call use this resource. Existing
        // children keep the old image.
        mIndicatorResource = indicatorResource;
    }

    /**
     * Get indicator resource
     * @return Indicator resource
     */
    public int getIndicatorResource() {
        return mIndicatorResource;
    }

    /**
     * Set indicator animation
     * @param animationResource Indicator animation resource
     */
    public void setAnimationResource(int animationResource) {
        // Animations are loaded only in setMaxAnimations, so the current indicators keep their old
        // animations until it is called again.
        mAnimationResource = animationResource;
    }

    /**
     * Get indicator animation resource
     * @return Indicator animation resource
     */
    public int getAnimationResource() {
        return mAnimationResource;
    }

    /**
     * Set left margin for layout parameters
     * @param leftMargin Left margin
     */
    public void setLeftMargin(int leftMargin) {
        // Like every margin setter here, this affects only indicators built by the next
        // setMaxAnimations call.
        mLeftMargin = leftMargin;
    }

    /**
     * Get left margin for layout parameters
     * @return Left margin
     */
    public int getLeftMargin() {
        return mLeftMargin;
    }

    /**
     * Set right margin for layout parameters
     * @param rightMargin Right margin
     */
    public void setRightMargin(int rightMargin) {
        mRightMargin = rightMargin;
    }

    /**
     * Get right margin for layout parameters
     * @return Right margin
     */
    public int getRightMargin() {
        return mRightMargin;
    }

    /**
     * Set top margin for layout parameters
     * @param topMargin Top margin
     */
    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    /**
     * Get top margin for layout parameters
     * @return Top margin
     */
    public int getTopMargin() {
        return mTopMargin;
    }

    /**
     * Set bottom margin for layout parameters
     * @param bottomMargin Bottom margin
     */
    public void setBottomMargin(int bottomMargin) {
        mBottomMargin = bottomMargin;
    }

    /**
     * Get bottom margin for layout parameters
     * @return Bottom margin
     */
    public int getBottomMargin() {
        return mBottomMargin;
    }
}
