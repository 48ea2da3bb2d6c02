package com.rennenix.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennenix.app.R;

/**
 * View class to display progress on a horizontal progress bar
 */
public class ProgressIndicator extends LinearLayout {

    // View context
    private Context mContext;

    // Progress properties
    private int mMaxProgress;
    /**
     * This is an index, not a count. Every child at or below it is activated. For example, with 5
     * indicators and a value of 2, children 0, 1 and 2 are active and 3 and 4 are not. A negative
     * value activates none, and a value of 4 or more activates all.
     */
    private int mCurrentProgress;

    // Indicator properties
    private int mIndicatorResource;
    /**
     * Used as both width and height in pixels, replacing WRAP_CONTENT. The default of 0 when the
     * attribute is absent gives indicators no visible size.
     */
    private int mIndicatorSize;
    /**
     * Applied to both the left and right side. A 4 px margin leaves 8 px between neighbours and 4
     * px at each end.
     */
    private int mIndicatorMargin;

    // View constructor
    public ProgressIndicator(Context context) {
        super(context);
        // Without attributes, the maximum stays 0, so no indicators are built and
        // setCurrentProgress has nothing to activate.
        initView(context, null, 0);
    }

    // View constructor
    public ProgressIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context, attributeSet, 0);
    }

    // View constructor
    public ProgressIndicator(Context context, AttributeSet attributeSet, int defStyleAttr) {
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
        // Set view orientation
        setOrientation(HORIZONTAL);
        // Set indicators gravity
        setGravity(Gravity.CENTER_VERTICAL);
        // Indices must follow the attribute order of R.styleable.ProgressIndicator. After this
        // block, setMaxProgress must run before setCurrentProgress, because the latter only
        // updates children that already exist.
        if (attributeSet != null) {
            // Read view attributes
            TypedArray attributesArray = context.obtainStyledAttributes(attributeSet, R.styleable.ProgressIndicator, defStyleAttr, 0);
            // Set number of progress indicators
            mMaxProgress = attributesArray.getInt(4, 0);
            // Set initial progress
            mCurrentProgress = attributesArray.getInt(5, 0);
            // Set indicator resource
            mIndicatorResource = attributesArray.getResourceId(1, 0);
            // Set indicator margin
            mIndicatorMargin = attributesArray.getDimensionPixelSize(3, 0);
            // Set indicator size
            mIndicatorSize = attributesArray.getDimensionPixelSize(2, 0);
            // Free resources
            attributesArray.recycle();
        }
        // Apply maximum progress indicators
        setMaxProgress(mMaxProgress);
        // Apply current progress indicators
        setCurrentProgress(mCurrentProgress);
    }

    /**
     * Get progress indicator view
     * @return Progress indicator view
     */
    private View getIndicatorView() {
        // Create indicator view
        ImageView indicatorView = new ImageView(mContext);
        // Set indicator resource
        indicatorView.setImageResource(mIndicatorResource);
        // Create layout parameters
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Set layout margin
        layoutParams.setMargins(mIndicatorMargin, 0, mIndicatorMargin, 0);
        // Set layout width
        layoutParams.width = mIndicatorSize;
        // Set layout height
        layoutParams.height = mIndicatorSize;
        // Apply layout parameters to indicator
        indicatorView.setLayoutParams(layoutParams);
        // Return indicator view
        return indicatorView;
    }

    /**
     * Set maximum number of progress indicators
     * @param maxProgress Maximum number of progress indicators
     */
    public void setMaxProgress(int maxProgress) {
        // Set maximum number of progress indicators
        mMaxProgress = maxProgress;
        // Remove all local indicator views
        removeAllViews();
        // Create new indicator views
        for (int i = 0; i < mMaxProgress; i++) {
            // New indicators start inactive, and activation is not reapplied here. Call
            // setCurrentProgress after changing the maximum to restore the highlighted range.
            addView(getIndicatorView());
        }
    }

    /**
     * Get number of progress indicators
     * @return Number of progress indicators
     */
    public int getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * Set currently active progress indicator
     * @param currentProgress Currently active progress indicator
     */
    public void setCurrentProgress(int currentProgress) {
        // Set currently active progress indicator
        mCurrentProgress = currentProgress;
        // Loop through progress indicators
        for (int i = 0; i < mMaxProgress; i++) {
            // Set progress indicator state to active flag
            getChildAt(i).setActivated(i <= currentProgress);
        }
    }

    /**
     * Get currently active progress indicator
     * @return Currently active progress indicator
     */
    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    /**
     * Set progress indicator resource
     * @param indicatorResource Progress indicator resource
     */
    public void setIndicatorResource(int indicatorResource) {
        // Only indicators built by the next setMaxProgress call use the new resource.
        mIndicatorResource = indicatorResource;
    }

    /**
     * Get progress indicator resource
     * @return Progress indicator resource
     */
    public int getIndicatorResource() {
        return mIndicatorResource;
    }

    /**
     * Set progress indicator margin
     * @param indicatorMargin Progress indicator margin
     */
    public void setIndicatorMargin(int indicatorMargin) {
        // Existing indicators keep their old margin until setMaxProgress rebuilds them.
        mIndicatorMargin = indicatorMargin;
    }

    /**
     * Get progress indicator margin
     * @return Progress indicator margin
     */
    public int getIndicatorMargin() {
        return mIndicatorMargin;
    }

}
