// Stand-in for the floating action menu library (toan.android.floatingactionmenu, not served
// here): an action button. A clickable view that keeps its size, title, icon and colours and
// shows its title as text beside its icon, on a rounded background of its colours.
package toan.android.floatingactionmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class FloatingActionButton extends TextView {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private int size = SIZE_NORMAL;
    private String title;
    private int colorNormal = 0xFFFFFFFF;
    private int colorPressed = 0xFFE0E0E0;
    private boolean strokeVisible = true;

    public FloatingActionButton(Context context) {
        super(context);
        init();
    }

    /**
     * The library's own XML attributes for size, colours, title and icon are ignored here, while
     * the library reads them from attrs.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(0xDD000000);
        setCompoundDrawablePadding(dp(8));
        updateSize();
        updateBackground();
    }

    public void setSize(int size) {
        this.size = size;
        updateSize();
        updateBackground();
    }

    public void setTitle(String title) {
        this.title = title;
        // Here the title becomes the button's own text; in the library it is shown only by a
        // separate label that the menu adds beside the button.
        setText(title);
    }

    public String getTitle() {
        return title;
    }

    /** 0 (no such drawable) leaves the button without an icon. */
    public void setIcon(int resId) {
        setIcon(resId != 0 ? getContext().getDrawable(resId) : null);
    }

    public void setIcon(Drawable icon) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
    }

    public void setColorNormal(int color) {
        this.colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        this.colorPressed = color;
        updateBackground();
    }

    public void setStrokeVisible(boolean visible) {
        this.strokeVisible = visible;
        updateBackground();
    }

    private void updateSize() {
        int pad = dp(size == SIZE_MINI ? 8 : 16);
        setPadding(pad, pad / 2, pad, pad / 2);
        setMinHeight(dp(size == SIZE_MINI ? 40 : 56));
        setMinWidth(dp(size == SIZE_MINI ? 40 : 56));
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(colorPressed));
        background.addState(new int[]{}, shape(colorNormal));
        setBackground(background);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(size == SIZE_MINI ? 20 : 28));
        if (strokeVisible) {
            shape.setStroke(dp(1), 0x33000000);
        }
        return shape;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
