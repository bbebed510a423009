/*
 * Adds no behavior of its own: the override only delegates to the superclass, and the only
 * constructor is the attribute-set one used for inflation from layout XML.
 */
package com.alterio.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner whose onDetachedFromWindow is public, so that a row can close the drop-down.
 */
public class CustomSpinner extends Spinner {
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
