/*
 * Builds a horizontal LinearLayout holding one ImageView and one TextView, both created in code
 * from the CustomButton styleable attributes: a label string, a flag that swaps their order and an
 * image resource. Only the two constructors that receive an AttributeSet build the children, and
 * they do it through init.
 */
package de.galtevel.neckarquelle.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;

/**
 * A button where icon and label can be put side by side.
 */
public class CustomButton extends LinearLayout {
    private TextView textView;
    private ImageView imageView;

    /**
     * Builds no child views, so a button made this way stays empty and both view fields remain
     * null.
     */
    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        this.setOrientation(HORIZONTAL);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CustomButton);
        // Index 1 of the styleable array; when true the label is added before the icon, so in
        // horizontal orientation the text sits on the left.
        boolean reverseOrder = array.getBoolean(1, false);
        if (reverseOrder) {
            this.addView(initTextView(array));
            this.addView(initImageView(array));
        } else {
            this.addView(initImageView(array));
            this.addView(initTextView(array));
        }
        // Recycled only after both init methods have read from the array, since a recycled
        // TypedArray must not be read again.
        array.recycle();
    }

    protected ImageView initImageView(TypedArray array) {
        imageView = new ImageView(getContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Index 2 of the styleable array; falls back to 0 when the attribute is not set.
        int imageResId = array.getResourceId(2, 0);
        imageView.setImageResource(imageResId);
        return imageView;
    }

    protected TextView initTextView(TypedArray array) {
        textView = new TextView(getContext());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Index 0 of the styleable array; getString yields null when the label attribute is not
        // set.
        textView.setText(array.getString(0));
        return textView;
    }

}
