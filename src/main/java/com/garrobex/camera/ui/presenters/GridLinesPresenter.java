/*
 * Draws a rule-of-thirds grid from two horizontal and two vertical line views, placed inside a
 * rectangle that the caller passes to setBounds. The grid is shown only while gridVisible is on
 * and the guide mode is GRIDLINES. The mode comes from the coordinator's grid-lines setting.
 * setCoordinator registers for the settings-loaded callback. Once settings are enabled, either at
 * once or later through onLoaded, it reads the current value and then listens for changes. Each
 * mode change resets gridVisible, so setGuideType decides visibility more than setGridVisible
 * does.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SettingModel;

public class GridLinesPresenter extends FrameLayout implements CameraSettingsCoordinator.SettingsLoadedCallback,
        SettingModel.ValueListener<GuideMode> {

    // cached grid bounds
    private Rect bounds = new Rect(0, 0, 0, 0);

    // variables to control visibility of the grid lines
    private boolean gridVisible = true;

    /**
     * Stays null until the first subscription; a null mode never counts as GRIDLINES in
     * updateVisibility.
     */
    private GuideMode guideType;

    private View topLine;
    private View bottomLine;
    private View leftLine;
    private View rightLine;

    private CameraSettingsCoordinator coordinator;

    public GridLinesPresenter(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        FrameLayout layout =
                (FrameLayout) inflater.inflate(R.layout.grid_lines, this);

        // The four line views come from the layout inflated into this frame; layoutLines assumes
        // all four ids exist.
        topLine = layout.findViewById(R.id.grid_line_horiz_top);
        bottomLine = layout.findViewById(R.id.grid_line_horiz_bot);
        leftLine = layout.findViewById(R.id.grid_line_vert_left);
        rightLine = layout.findViewById(R.id.grid_line_vert_right);
    }

    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        if (coordinator != null) {
            this.coordinator = coordinator;

            // Registers for the load callback first, so a coordinator that is not yet enabled
            // still triggers subscribeToCoordinator later through onLoaded.
            this.coordinator.addListener(this);
            if (this.coordinator.isEnabled()) {
                subscribeToCoordinator();
            }
        }
    }

    private void subscribeToCoordinator() {
        // Applies the current value before listening, so the grid matches the setting even if no
        // change event ever arrives.
        setGuideType(coordinator.getGridLinesSetting().getCurrentValue());
        coordinator.getGridLinesSetting().addListener(this);
    }


    @Override
    public void onLoaded() {
        subscribeToCoordinator();
    }

    public void setGridVisible(boolean visible) {
        gridVisible = visible;
        updateVisibility();
    }

    public void setBounds(Rect b)
    {
        // Holds the caller's Rect itself; the lines are placed only here, so later edits to that
        // Rect show up only after another setBounds call.
        bounds = b;
        layoutLines();
    }

    private void layoutLines()
    {
        // place the lines at thirds of the bounds
        int xOff = bounds.width() / 3;
        // Integer division truncates. For bounds (0,0,900,1200), xOff is 300 and yOff is 400,
        // which puts the lines at y 400 and 800 and at x 300 and 600. A width of 1000 gives xOff
        // 333 and puts the right line at 667.
        int yOff = bounds.height() / 3;

        topLine.setX(bounds.left);
        topLine.setY(bounds.top + yOff);

        bottomLine.setX(bounds.left);
        bottomLine.setY(bounds.bottom - yOff);

        leftLine.setX(bounds.left + xOff);
        leftLine.setY(bounds.top);

        rightLine.setX(bounds.right - xOff);
        rightLine.setY(bounds.top);


        // Horizontal lines span the full bounds width and vertical lines the full height. Changing
        // the layout params alone is not applied until the requestLayout calls below.
        topLine.getLayoutParams().width = bounds.width();
        bottomLine.getLayoutParams().width = bounds.width();
        leftLine.getLayoutParams().height = bounds.height();
        rightLine.getLayoutParams().height = bounds.height();

        topLine.requestLayout();
        bottomLine.requestLayout();
        leftLine.requestLayout();
        rightLine.requestLayout();
    }

    public void updateVisibility() {
        if (gridVisible && guideType == GuideMode.GRIDLINES) {
            setVisibility(VISIBLE);
        } else
        {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Derives gridVisible from the mode, so switching to GRIDLINES shows the grid even after an
     * earlier setGridVisible(false).
     */
    public void setGuideType(GuideMode guideType) {
        this.guideType = guideType;

        if (guideType == GuideMode.GRIDLINES) {
            setGridVisible(true);
        } else {
            setGridVisible(false);
        }
    }

    @Override
    public void onCurrentValueChanged(String id, GuideMode value) {
        // Events for any other setting id are ignored.
        if (id.equals("GRID_LINES")) {
            setGuideType(value);
        }
    }

    @Override
    public void onSelectedValueChanged(String id, GuideMode value) {
        // A pending selection is treated like a committed value, so the grid follows the user's
        // choice right away.
        onCurrentValueChanged(id, value);
    }
}
