/*
 * A horizontally scrolling strip of filter buttons, one per filter in the FilterChain, used to
 * pick the live viewfinder effect. The constructor builds the fixed view tree, and initialize()
 * fills the button row once; show() and selectFilter() read the viewfinder that only initialize()
 * sets. A click goes through selectFilter, which moves the highlight between buttons and passes
 * the chosen effect value to the ViewfinderController. CAPTURE_MODE changes hide the buttons that
 * the FilterChain does not offer for that mode. After each layout pass, a listener recenters the
 * row with padding and retries any scroll that was put off because widths were still zero.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.processing.FilterChain;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.viewfinder.ViewfinderController;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View for quick selection of viewfinder effects
 */
public class LiveFiltersQuickBar extends HorizontalScrollView implements View.OnClickListener,
        SettingModel.ValueListener {

    // UI Components
    private LinearLayout buttonContainer;

    /**
     * True from show() until hide() or hideImmediately(). The delayed hide runnable and the layout
     * listener both check it.
     */
    private boolean shown = false;
    /**
     * Set by scrollToSelected when the selected button or this view still had zero width, so the
     * centering offset was meaningless. The layout listener retries the scroll while this is set
     * and the bar is shown.
     */
    private boolean scrollPending = false;

    /**
     * Last rotation passed to setDisplayRotation(). Each button animates between this and the new
     * rotation, so it must be stored after the buttons are told.
     */
    private int displayRotation = 0;

    /**
     * Supplies the current photo effect id, which this class uses directly as a button index, and
     * receives setEffectMode calls.
     */
    private ViewfinderController viewfinder;
    private FilterChain effectsModel;

    /**
     * Same order as the FilterChain filters and the children of buttonContainer. selectFilter
     * indexes it by an effect value, so it relies on each filter's value matching its position.
     */
    private final ArrayList<LiveFilterQuickButton> buttons = new ArrayList<>();

    /**
     * Last mode received for CAPTURE_MODE. selectFilter only acts while it is PHOTO.
     */
    private ShootingMode captureMode = ShootingMode.PHOTO;
    /**
     * Mode the button visibility was last filtered for. Both fields start at PHOTO, so the
     * filterButtonsForMode(PHOTO) call in initialize leaves every button visible until another
     * mode arrives.
     */
    private ShootingMode appliedCaptureMode = ShootingMode.PHOTO;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Makes initialize run once, and keeps updateBorders, filterButtonsForMode and the layout
     * listener from touching an empty button list.
     */
    private boolean initialized = false;

    /**
     * A scroll view takes a single direct child, so everything goes into one vertical
     * LinearLayout: a thin divider line on top and the horizontal button row below it.
     */
    public LiveFiltersQuickBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LinearLayout parentContainer = new LinearLayout(getContext());
        parentContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        parentContainer.setOrientation(LinearLayout.VERTICAL);
        addView(parentContainer);


        View line = new View(getContext());
        // 0.75dp converted to pixels and rounded. At density 2.0 this gives 1.5, which rounds to 2
        // px.
        int stroke = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0.75F,
                getResources().getDisplayMetrics()));
        line.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, stroke));
        line.setBackgroundColor(getResources().getColor(R.color.base_dark));
        parentContainer.addView(line);

        buttonContainer = new LinearLayout(getContext());
        buttonContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        parentContainer.addView(buttonContainer);


        // Padding can only be worked out once widths are known, so it is recomputed after every
        // layout (see layoutChangeListener).
        addOnLayoutChangeListener(layoutChangeListener);

        // Loaded once here and reused on every show() and hide().
        slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up_anim);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down_anim);
    }

    public LiveFiltersQuickBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public LiveFiltersQuickBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Later calls are ignored, so the viewfinder and FilterChain cannot be swapped afterwards. The
     * method inflates one button per filter in FilterChain order, then highlights, scrolls to and
     * filters for the current state.
     */
    public void initialize(ViewfinderController viewfinder,
                           FilterChain effects) {
        if (!initialized) {
            initialized = true;
            this.viewfinder = viewfinder;
            this.effectsModel = effects;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Half the minimum margin goes on each side of every button. With a 16 px margin, each
            // button gets 8 px left and 8 px right, so neighbours sit 16 px apart.
            int buttonSpacing = getResources().getDimensionPixelOffset(
                    R.dimen.settings_effects_inter_button_margin_min) / 2;

            for (int i = 0; i < this.effectsModel.getFilterCount(); i++) {

                // Inflating with attachToRoot false still produces LinearLayout params from
                // buttonContainer, and those are adjusted before addView.
                LiveFilterQuickButton quickButton = (LiveFilterQuickButton) inflater.inflate(
                        R.layout.live_filter_quick_button, buttonContainer, false);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)quickButton.getLayoutParams();
                params.leftMargin = buttonSpacing;
                params.rightMargin = buttonSpacing;
                quickButton.setLayoutParams(params);
                quickButton.setOnClickListener(this);

                quickButton.setViewfinderEffect(this.effectsModel.getFilter(i));

                buttonContainer.addView(quickButton);
                buttons.add(quickButton);

            }

            // If this runs before the first layout, zero widths make scrollToSelected put the
            // scroll off through scrollPending.
            highlightButton(this.viewfinder.getPhotoEffectId());
            scrollToSelected();
            filterButtonsForMode(captureMode);
        }
    }

    /**
     * Centers the row when it fits. Row width is estimated as (first button's measured width +
     * full margin) × visible button count, which assumes all buttons are equally wide. For
     * example, view 1080, button 120, margin 16 and 5 visible give a total of 680, so each side
     * gets (1080 − 680) / 2 = 200 px. If the row fills the view, each end gets half a margin
     * instead.
     */
    private void updateBorders() {
        if (initialized) {

            // Needs at least one button in the list.
            int buttonWidth = buttons.get(0).getMeasuredWidth();
            int margin = getResources().getDimensionPixelOffset(R.dimen.settings_effects_inter_button_margin_min);
            int buttonCount = 0;

            // Buttons hidden with GONE for the capture mode take no space, so only VISIBLE ones
            // are counted.
            for (int i = 0; i < buttons.size(); i++) {
                if (buttons.get(i).getVisibility() == View.VISIBLE) {
                    buttonCount++;
                }
            }

            int totalWidth = (buttonWidth + margin) * buttonCount;

            int borderWidth = getResources().getDimensionPixelOffset(R.dimen.settings_effects_inter_button_margin_min);

            if (totalWidth >= getWidth()) {
                // Apply the inter-button margin to the edges of the container as padding
                buttonContainer.setPadding((borderWidth / 2),
                        buttonContainer.getPaddingTop(),
                        (borderWidth / 2),
                        buttonContainer.getPaddingBottom());
            } else {
                borderWidth = (getWidth() - totalWidth) / 2;
                buttonContainer.setPadding(borderWidth,
                        buttonContainer.getPaddingTop(),
                        borderWidth,
                        buttonContainer.getPaddingBottom());
            }

            Logger.noOpLog("LFQB", "updateBorders: width:" + getWidth() +
                    " btnWidth: " + buttonWidth + " padding: " + borderWidth) ;
        }
    }

    /**
     * Jumps without animation. If the button exists but it or this view has no width yet, the
     * scroll is marked pending, though it still scrolls now. An id with no matching child gives
     * offset 0 and nothing pending.
     */
    private void scrollToSelected() {
        LiveFilterQuickButton selected =
                (LiveFilterQuickButton) buttonContainer.getChildAt(viewfinder.getPhotoEffectId());
        scrollPending = selected != null && (selected.getMeasuredWidth() == 0 || getWidth() == 0);
        scrollTo(getCenteredScrollX(selected), 0);
    }

    /**
     * Scroll x that puts the button's center at the view's center: left edge + half the button
     * width − half the view width. For example, x 600, width 120 and view 1080 give 600 + 60 − 540
     * = 120. A null button gives 0.
     */
    protected int getCenteredScrollX(LiveFilterQuickButton qb) {
        // Get the bounds of the effect in question, and use it to calculate the appropriate filter scroll offset
        // for recentering the selection bounds
        return qb != null ? Math.round(qb.getX()) + (qb.getMeasuredWidth() / 2) - (getWidth() / 2) : 0;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof LiveFilterQuickButton) {
            LiveFilterQuickButton quickButton = (LiveFilterQuickButton) view;
            // The effect's value is passed on as the button index that selectFilter uses.
            selectFilter(quickButton.getEffect().getValue());
        }
    }

    @Override
    public void onCurrentValueChanged(String key, ValueId value) {
        switch (key) {
            // The value is cast to ShootingMode. Other keys are ignored.
            case "CAPTURE_MODE": {
                captureMode = (ShootingMode)value;
                filterButtonsForMode(captureMode);

                break;
            }
        }
    }

    @Override
    public void onSelectedValueChanged(String key, ValueId value) {

    }

    /**
     * Does nothing before initialize, when the mode matches the last one applied, or when there
     * are no buttons. Otherwise it shows buttons whose effect is in the FilterChain list for the
     * mode and sets the rest to GONE. If that list is null, the mode is still recorded and
     * visibility stays as it was.
     */
    private void filterButtonsForMode(ShootingMode mode) {
        if (initialized) {
            if (appliedCaptureMode != mode && buttons.size() > 0) {
                appliedCaptureMode = mode;
                List<ShaderFilter> filters = effectsModel.getFiltersFor(appliedCaptureMode);

                if (filters != null) {
                    for (int i = 0; i < buttons.size(); i++) {
                        LiveFilterQuickButton qb = buttons.get(i);
                        // Membership depends on ShaderFilter equality.
                        if (filters.contains(qb.getEffect())) {
                            qb.setVisibility(View.VISIBLE);
                        } else {
                            qb.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
    }


    /**
     * Only acts in PHOTO mode, and scrolls the tapped button into view first. Tapping an
     * unhighlighted button moves the highlight to it and applies its effect. Tapping the
     * highlighted one switches back to the first button.
     */
    public void selectFilter(int effectId) {
        if (captureMode == ShootingMode.PHOTO) {
            LiveFilterQuickButton selectedButton = buttons.get(effectId);
            scrollButtonIntoView(selectedButton);

            if (!selectedButton.isHighlighted()) {
                // The old highlight is found through the viewfinder's current photo effect id used
                // as an index, not by scanning the buttons.
                buttons.get(viewfinder.getPhotoEffectId()).setHighlighted(false);
                selectedButton.setHighlighted(true);
                viewfinder.setEffectMode(selectedButton.getEffect().getValue());
            } else {
                // The first button in FilterChain order.
                LiveFilterQuickButton noEffect = buttons.get(0);
                selectedButton.setHighlighted(false);
                noEffect.setHighlighted(true);
                viewfinder.setEffectMode(noEffect.getEffect().getValue());
            }
        }
    }

    /**
     * Scrolls only when the button's center is more than a quarter of the view width from
     * centered, and then only far enough to reach that quarter mark. With width 1080 the range is
     * 270: an offset of 500 scrolls 230, −300 scrolls −30, and 200 does not scroll.
     */
    private void scrollButtonIntoView(LiveFilterQuickButton qb) {
        int offset = getCenteredScrollX(qb) - getScrollX();
        int range = getWidth() / 4;

        if (Math.abs(offset) > range) {
            offset = offset > 0 ? offset - range : offset + range;
            smoothScrollBy(offset, 0);
        }
    }

    /**
     * Does nothing when the rotation is unchanged. Otherwise every button animates, not only the
     * selected one.
     */
    public void setDisplayRotation(int newRotation) {

        if (displayRotation != newRotation) {
            int unwrappedAngle = MathUtils.unwrapAngle(displayRotation, newRotation);
            int wrappedAngle = MathUtils.wrapAngle(displayRotation, newRotation);

            // Every child of buttonContainer comes from initialize, so the cast holds. Before
            // initialize there are no children, and only displayRotation changes.
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                LiveFilterQuickButton btn = (LiveFilterQuickButton)buttonContainer.getChildAt(i);
                btn.animateRotation(unwrappedAngle, wrappedAngle);
            }

            this.displayRotation = newRotation;
        }

    }

    /**
     * An index in range highlights exactly one child, including hidden ones. Any other index
     * clears them all.
     */
    public void highlightButton(int selectedIndex) {
        for(int i = 0 ; i < buttonContainer.getChildCount(); i++ ) {
            LiveFilterQuickButton btn = (LiveFilterQuickButton)buttonContainer.getChildAt(i);
            btn.setHighlighted(i == selectedIndex);
        }
    }

    /**
     * Setting shown first stops an earlier hide() runnable from hiding the bar. Highlight and
     * scroll are refreshed from the viewfinder before the bar becomes visible, then the slide-in
     * restarts.
     */
    public void show() {
        shown = true;

        highlightButton(viewfinder.getPhotoEffectId());
        scrollToSelected();

        setVisibility(View.VISIBLE);

        clearAnimation();
        startAnimation(slideInAnimation);
    }

    /**
     * The view stays VISIBLE while it slides out and becomes INVISIBLE once the animation's
     * duration has passed. The shown check skips this if show() ran in between.
     */
    public void hide() {
        shown = false;

        startAnimation(slideOutAnimation);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Animation done
                if (!shown) {
                    setVisibility(View.INVISIBLE);
                }

            }
        }, slideOutAnimation.getDuration());
    }

    /**
     * No animation. Because shown is now false, the layout listener also stops retrying pending
     * scrolls.
     */
    public void hideImmediately() {
        shown = false;
        setVisibility(View.INVISIBLE);
    }

    /**
     * Selects whatever filter the FilterChain returns for index −1, through the same toggle logic
     * as a tap. If that button is already highlighted, this switches to the first button instead.
     */
    public void selectDefaultFilter() {
        if (buttons.size() > 0) {
            selectFilter(effectsModel.getFilter(-1).getValue());
        }
    }

    /**
     * After each layout it recomputes the side padding. While the bar is shown, it also retries a
     * pending scroll, and scrollToSelected clears scrollPending once the widths are nonzero.
     */
    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(initialized) {
                updateBorders();

                if (shown && scrollPending) {
                    scrollToSelected();
                }
            }
        }
    };
}
