package de.galtevel.neckarquelle.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Horizontal toolbar with a left, a center and a right container. The containers are built in
 * initLayout, which every constructor calls; subclasses extend initLayout and call super first.
 */
public abstract class AbstractToolbar extends LinearLayout {

    protected LinearLayout leftContainer;
    protected LinearLayout centerContainer;
    protected LinearLayout rightContainer;

    public AbstractToolbar(Context ctx) {
        super(ctx);
        initLayout();
    }

    public AbstractToolbar(Context ctx, AttributeSet as) {
        super(ctx, as);
        initLayout();
    }

    public AbstractToolbar(Context ctx, AttributeSet as, int defStyle) {
        super(ctx, as, defStyle);
        initLayout();
    }

    protected void initLayout() {
        setOrientation(LinearLayout.HORIZONTAL);

        // Left and right share the free width, the center keeps its own width.
        leftContainer = createContainer(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(leftContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        centerContainer = createContainer(Gravity.CENTER);
        addView(centerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rightContainer = createContainer(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(rightContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }

    private LinearLayout createContainer(int gravity) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(gravity);
        return container;
    }

    /**
     * Empties the three containers.
     */
    public void clean() {
        leftContainer.removeAllViews();
        centerContainer.removeAllViews();
        rightContainer.removeAllViews();
        this.postInvalidate();
    }

    /**
     * Puts the button alone into the center container.
     */
    public void setCenterButton(ImageButton btn) {
        centerContainer.removeAllViews();
        centerContainer.addView(btn);
        centerContainer.postInvalidate();
    }
}
