// Stand-in for the floating action menu library (toan.android.floatingactionmenu, not served
// here): a vertical menu with a main button it makes itself. A click on the main button expands
// or collapses the menu, telling its OnFloatingActionsMenuUpdateListener; the action buttons
// added to it sit above the main button and are shown (VISIBLE) only while it is expanded.
package toan.android.floatingactionmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FloatingActionsMenu extends LinearLayout {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private final FloatingActionButton mainButton;
    private final List<FloatingActionButton> buttons = new ArrayList<FloatingActionButton>();
    private boolean expanded = false;
    private OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mainButton = new FloatingActionButton(context);
        mainButton.setSize(FloatingActionButton.SIZE_NORMAL);
        // Shown until an icon is set.
        mainButton.setText("+");
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(mainButton, buttonParams());
    }

    /** Buttons declared inside the menu in XML become its action buttons; the main one stays last. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        removeView(mainButton);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FloatingActionButton) {
                FloatingActionButton button = (FloatingActionButton) child;
                buttons.add(button);
                button.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
        addView(mainButton, buttonParams());
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    /** The main button's icon. */
    public void setIcon(Drawable icon) {
        mainButton.setText(icon != null ? "" : "+");
        mainButton.setIcon(icon);
    }

    /** Adds the button just above the main button. */
    public void addButton(FloatingActionButton button) {
        addView(button, getChildCount() - 1, buttonParams());
        buttons.add(button);
        button.setVisibility(expanded ? VISIBLE : GONE);
    }

    public void removeButton(FloatingActionButton button) {
        removeView(button);
        buttons.remove(button);
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            showButtons();
            if (listener != null) {
                listener.onMenuExpanded();
            }
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            showButtons();
            if (listener != null) {
                listener.onMenuCollapsed();
            }
        }
    }

    /** Stand-in accessor: the main button, whose click expands or collapses the menu. */
    public FloatingActionButton getMainButton() {
        return mainButton;
    }

    /** Stand-in accessor: the action buttons, in the order they were added. */
    public List<FloatingActionButton> getButtons() {
        return Collections.unmodifiableList(buttons);
    }

    private void showButtons() {
        for (FloatingActionButton button : buttons) {
            button.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
