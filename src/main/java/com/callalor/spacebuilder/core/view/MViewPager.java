/*
 * Adds no behaviour to ViewPager and provides only the constructor used for layout inflation.
 */
package com.callalor.spacebuilder.core.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 应用的 ViewPager
 */
public class MViewPager extends ViewPager {

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
