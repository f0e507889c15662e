/*
 * Base class for a panel that shows a scrollable list of radio buttons, with an optional note
 * above them. createView inflates the shared layout, fills in the note or hides it, lets the
 * subclass add its buttons, then attaches the caller's checked-change listener. It also watches
 * the scroll view. The top and bottom indicators show only while more content lies in that
 * direction. After the first layout, the list scrolls so the checked button sits at the top.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.camera.R;

public abstract class RadioGroupPanel {
    protected final Context context;
    private final String note;
    private final RadioGroup.OnCheckedChangeListener checkedListener;
    protected View rootView;
    protected RadioGroup radioGroup;
    private ScrollView scrollView;
    private View topIndicator;
    private View bottomIndicator;
    private boolean scrolledToChecked;

    public RadioGroupPanel(Context context,
                        String message,
                        RadioGroup.OnCheckedChangeListener checkedChangeListener) {
        this.context = context;
        this.note = message;
        this.checkedListener = checkedChangeListener;
    }

    /**
     * Called from createView after radioGroup is found, so implementations add their buttons to
     * it. The checked-change listener is attached only after this call, so any check made here
     * does not reach it.
     */
    protected abstract void populateButtons();

    public View createView() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.radio_button_group, null);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.group_container);

        TextView noteView = (TextView) rootView.findViewById(R.id.selection_note);
        if (noteView != null) {
            if (note != null) {
                noteView.setText(note);
                noteView.setVisibility(View.VISIBLE);
            } else {
                // With a null message the note is GONE, so it takes no space.
                noteView.setVisibility(View.GONE);
            }
        }

        populateButtons();

        radioGroup.setFocusable(true);

        if (checkedListener != null) {
            radioGroup.setOnCheckedChangeListener(checkedListener);
        }
        scrollView = (ScrollView) rootView.findViewById(R.id.radio_button_scrollview);
        topIndicator = rootView.findViewById(R.id.scrollview_topindicator);
        bottomIndicator = rootView.findViewById(R.id.scrollview_bottomindicator);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // This listener stays registered, but only the first layout pass scrolls to the checked button.
        scrolledToChecked = false;
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateIndicators();
                }
            };

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The first layout pass is the earliest point at which the buttons have
                    // positions, so the one-time scroll happens there.
                    if (!scrolledToChecked) {
                        scrolledToChecked = true;
                        scrollToChecked();
                    }
                    updateIndicators();
                }
            };

    private void scrollToChecked() {
        if (radioGroup != null && scrollView != null && rootView != null) {
            RadioButton checked = (RadioButton) rootView.findViewById(
                    radioGroup.getCheckedRadioButtonId());
            if (checked != null) {
                // Aligns the checked button's top with the start of the group's content. Example:
                // a button at top 200 in a group with top padding 16 scrolls to 184. When nothing
                // is checked the id is -1, no view is found and nothing scrolls.
                int y = checked.getTop() - radioGroup.getPaddingTop();
                scrollView.scrollTo(0, y);
            }
        }
    }

    private void updateIndicators() {
        if (scrollView != null) {
            if (topIndicator != null) {
                // canScrollVertically(-1) is true when content lies above. INVISIBLE rather than
                // GONE keeps the indicators' space, so the layout does not shift.
                topIndicator.setVisibility(
                        scrollView.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
            }
            if (bottomIndicator != null) {
                bottomIndicator.setVisibility(
                        scrollView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
