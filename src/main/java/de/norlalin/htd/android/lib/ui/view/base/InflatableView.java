/*
 * Contract for views that inflate a layout resource and then bind its child views.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.View;

public interface InflatableView {
    void initViews(View view, AttributeSet attrs);
    @LayoutRes
    int getLayoutId();
}
