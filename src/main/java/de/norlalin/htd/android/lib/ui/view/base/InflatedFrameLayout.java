/*
 * Base frame layout whose every constructor inflates the subclass's layout into itself and then
 * calls initViews on it. Both hooks run inside the superclass constructor, before subclass field
 * initializers. Subclasses therefore keep their bound views in fields without initializers.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class InflatedFrameLayout extends FrameLayout implements InflatableView {

    public InflatedFrameLayout(@NonNull Context context) {
        super(context);
        inflateLayout(context, null);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context, attrs);
    }

    public void inflateLayout(Context context, @Nullable AttributeSet attrs) {
        // A layout id of 0 skips both inflation and initViews.
        if (getLayoutId() != 0) {
            // With this as parent, inflate attaches the layout and returns this frame, so
            // initViews searches the frame's new children.
            final View root = inflate(context, getLayoutId(), this);
            initViews(root, attrs);
        }
    }
}
