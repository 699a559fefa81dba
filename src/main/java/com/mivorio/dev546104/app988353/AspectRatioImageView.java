package com.mivorio.dev546104.app988353;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An implementation of ImageView that sizes itself from the aspect ratio of its
 * Drawable, optionally bounded by a fraction of an ancestor View's size.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * The ID of the ancestor View whose size bounds this view's width and/or
     * height, or {@code -1} if there is none.
     */
    private final int ratioViewId;
    /**
     * Multiplier applied to the width of the {@link #ratioViewId} ancestor to
     * get the maximum width available to this view.
     */
    private final double widthRatio;
    /**
     * Multiplier applied to the height of the {@link #ratioViewId} ancestor to
     * get the maximum height available to this view.
     */
    private final double heightRatio;
    /**
     * Whether to calculate this View's height from the available width and the
     * drawable's aspect ratio. Combined with {@link #fitHeight}, the drawable is
     * fitted inside both the available width and height.
     */
    private final boolean fitWidth;
    /**
     * Whether to calculate this View's width from the available height and the
     * drawable's aspect ratio. Combined with {@link #fitWidth}, the drawable is
     * fitted inside both the available width and height.
     */
    private final boolean fitHeight;

    /**
     * Instantiates a new {@link AspectRatioImageView} with context & attributes sourced from {@code context} & {@code attributeSet}
     * See {@link #AspectRatioImageView(android.content.Context, android.util.AttributeSet, int)}.
     */
    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Instantiates a new {@link AspectRatioImageView} with context & attributes sourced from
     * {@code context}, {@code attributeSet} & {@code defStyle} respectively, with
     *
     * <ul>
     * <li>{@link #ratioViewId} being set from {@code attributeSet}, defaulting to {@code -1}.</li>
     * <li>{@link #widthRatio} being set from {@code attributeSet}, defaulting to {@code 1.0}.</li>
     * <li>{@link #heightRatio} being set from {@code attributeSet}, defaulting to {@code 1.0}.</li>
     * <li>{@link #fitWidth} being set from {@code attributeSet}, defaulting to {@code false}.</li>
     * <li>{@link #fitHeight} being set from {@code attributeSet}, defaulting to {@code false}.</li>
     * </ul>
     *
     * @param context      the {@link android.content.Context}
     * @param attributeSet the {@link android.util.AttributeSet}
     * @param defStyle     the default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
     */
    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit 1 turns on fitWidth and bit 2 turns on fitHeight, so
        // a value of 3 turns on both.
        fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // A value of -1 means no ancestor bound. The width and height ratios each default to 1.
        ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // All values are read into final fields before the TypedArray is recycled; it must not be
        // touched afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes, without padding. Padding is added back whenever an EXACTLY spec
        // is built below.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor is only looked up when an ID is set and at least one ratio differs from
        // 1.0. With both ratios at 1.0 the ancestor is ignored.
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Bound the available size by a fraction of the matching ancestor's size.
            ViewParent parent = getParent();
            View parentView;
            // Walks up the parents until a View with ratioViewId is found or the walk reaches a
            // parent that is not a View, such as the root.
            while ((parentView = parent instanceof View ? (View) parent : null) != null) {
                if (parentView.getId() == ratioViewId) {
                    final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout width wins. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so for those the ancestor's last measured size is used.
                        final double viewWidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                        final double ratioBoundedWidth = viewWidth * widthRatio - horizontalPadding;
                        final double ratioBoundedHeight = lp.height > 0 ? lp.height * heightRatio - verticalPadding : parentView.getMeasuredHeight() * heightRatio - verticalPadding;
                        // The bound can only shrink the available size, and a non-positive bound
                        // is ignored. Example: ancestor 1000 wide, widthRatio 0.5 and padding 20
                        // give 480.
                        if (ratioBoundedWidth > 0 && maxWidth > ratioBoundedWidth)
                            maxWidth = ratioBoundedWidth;
                        if (ratioBoundedHeight > 0 && maxHeight > ratioBoundedHeight)
                            maxHeight = ratioBoundedHeight;
                    }
                    // Only the first matching ancestor is used.
                    break;
                }
                parent = parentView.getParent();
            }
        }
        final Drawable drawable = getDrawable();
        // Without a drawable, or with neither fit flag set, the view measures like a plain
        // ImageView.
        if (drawable != null) {
            if (fitWidth) {
                if (fitHeight) {
                    final double dW = drawable.getIntrinsicWidth();
                    final double dH = drawable.getIntrinsicHeight();
                    if (dW > 0 && dH > 0) {
                        // The smaller scale fits the drawable inside both limits. Example: limits
                        // 400x300 and a drawable of 200x100 give scales 2 and 3, so 2 is used and
                        // the result is 400x200. Math.abs keeps the scale positive if padding
                        // exceeds the spec size.
                        final double ratioDW = Math.abs(maxWidth / dW);
                        final double ratioDH = Math.abs(maxHeight / dH);
                        final double expectedWidth = dW * Math.min(ratioDW, ratioDH);
                        final double expectedHeight = dH * Math.min(ratioDW, ratioDH);
                        // Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
                        // forces that size.
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int) (expectedWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) (expectedHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                        );
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    final double drawableWidth = drawable.getIntrinsicWidth();
                    // A drawable with no intrinsic size reports -1, which falls back to default
                    // measuring.
                    if (drawableWidth > 0) {
                        // The height follows the available width. Example: width 300 and a 600x400
                        // drawable give 200. The width spec is passed on unchanged.
                        final double expectedHeight = maxWidth * drawable.getIntrinsicHeight() / drawableWidth;
                        super.onMeasure(
                                widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(
                                        (int) (expectedHeight + 0.5) + verticalPadding,
                                        MeasureSpec.EXACTLY
                                )
                        );
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // The width follows the available height. Example: height 200 and a 600x400
                    // drawable give 300. The height spec is passed on unchanged.
                    final double expectedWidth = maxHeight * drawable.getIntrinsicWidth() / drawableHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (expectedWidth + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY
                            ),
                            heightMeasureSpec
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
