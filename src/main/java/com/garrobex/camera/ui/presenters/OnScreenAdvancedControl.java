/*
 * A control button whose icon, changed marker, value text and enabled state follow an
 * AbstractSlider it listens to. setValueController subscribes to the slider; position changes
 * refresh the value text through the slider's formatValue, auto-mode changes swap the icon and
 * show or hide the changed marker, and mode changes set whether the button accepts clicks. Clicks
 * from the inner button are split into single and double clicks by timing. Cached flags let most
 * setters skip view work when nothing changes.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.util.MathUtils;

/*
 * Container for an OnScreenControlButton that adds the behaviour of an advanced control:
 * value-changed marker, selected indicator and value text.
 */
public class OnScreenAdvancedControl extends LinearLayout implements View.OnClickListener, AbstractSlider.SliderListener, AbstractSlider.ModeListener {

  /**
   * Receives the clicks from the inner button after onClick has sorted them into single and double
   * clicks.
   */
  public interface ClickListener {

    void onSingleClick();

    void onDoubleClick();
  }

  protected final OnScreenControlButton mainButton;
  private final ImageView changedArrow;
  protected final ImageView iconImage;
  private final View selectedMarker;
  protected final TextView valueText;
  private final LinearLayout iconTextFrame;

  private boolean valueChanged = false;
  private boolean selected = false;
  private boolean progressValueShown = true;
  /**
   * Starts at 0.0, so a first position of exactly 0.0 does not refresh the value text.
   */
  private double progressValue;
  protected boolean valueEnabled = false;
  private String helpTitle;
  private String helpDescription;
  private ClickListener clickListener;
  private long lastClickTime = 0;
  /**
   * True while the slider reports auto mode; the icon and markers are derived from it.
   */
  private boolean defaultState = true;
  private final int highlightColor = Color.rgb(0xff, 0x33, 0x33);
  private final int noValue = -1;
  protected int selectedIconRes;
  protected int unselectedIconRes;
  /**
   * Starts at 0, so setButtonImage(0) does nothing while no icon has been set.
   */
  protected int currentIconRes;

  protected AbstractSlider valueController;

  private boolean focusedFlag = false;

  public OnScreenAdvancedControl(Context context) {
    this(context, null);
  }

  public OnScreenAdvancedControl(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OnScreenAdvancedControl(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.onscreen_advanced_control_button, this);

    mainButton = view.findViewById(R.id.advancedControlButton);

    changedArrow = view.findViewById(R.id.settingChangedArrow);
    iconImage = view.findViewById(R.id.iconImage);
    selectedMarker = view.findViewById(R.id.selectedControlMarker);
    valueText = view.findViewById(R.id.text_marker_value);
    iconTextFrame = view.findViewById(R.id.iconTextFrame);
    // Overridable hook; subclasses can hide the centering spacer instead.
    setCenterSpacerVisible(view.findViewById(R.id.centeringSpacer));
  }

  protected void setCenterSpacerVisible(Space spacer) {
    spacer.setVisibility(View.VISIBLE);
  }

  public void setImageResources(int selectedIconRes, int unselectedIconRes) {
    this.selectedIconRes = selectedIconRes;
    this.unselectedIconRes = unselectedIconRes;

    // The selected icon is the one shown for the default (auto) state.
    setButtonImage(this.selectedIconRes);
  }

  protected void setButtonImage(int imageRes) {
    // Skips reloading the drawable when the same resource is already shown.
    if (currentIconRes != imageRes) {
      currentIconRes = imageRes;
      iconImage.setImageDrawable(getContext().getDrawable(currentIconRes));
    }
  }


  public void setContentDescription(int resourceId) {
    String description = getContext().getString(resourceId);
    mainButton.setContentDescription(description);
  }

  protected void setValueChangedMarker(boolean showMarker) {
    // The arrow and the value text are shown and hidden together, and only when the flag actually
    // changes.
    if (valueChanged != showMarker) {
      valueChanged = showMarker;
      changedArrow.setVisibility(valueChanged ? View.VISIBLE : View.INVISIBLE);
      setMarkerVisibility(valueChanged ? View.VISIBLE : View.INVISIBLE);
    }
  }

  protected void setMarkerVisibility(int visibility) {
    valueText.setVisibility(visibility);
  }

  public void setButtonSelected(boolean selectedFlag) {
    if (selected != selectedFlag) {
      selected = selectedFlag;

      selectedMarker.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public void updateEnabledAppearance(boolean enabled, boolean alterAppearance) {
    // alterAppearance - some buttons have an enabled/disabled appearance and those that don't
    // just don't respond to clicks when disabled. This is why we always stop taking clicks
    // when disabled but don't always change appearance.
    mainButton.setButtonEnabled(valueEnabled && enabled);

    if (alterAppearance) {
      // A transparent filter leaves the icon untinted; gray dims it. For example valueEnabled true
      // and enabled false gives gray and an unclickable button.
      iconImage.setColorFilter((valueEnabled && enabled) ? Color.TRANSPARENT : Color.GRAY);
    }
  }

  @Override
  public boolean isEnabled() {
    // Reports the inner button's state, not this layout's own enabled flag.
    return mainButton.isEnabled();
  }

  public void setClickListener(ClickListener clickListener) {
    this.clickListener = clickListener;
    mainButton.setClickListener(this);
  }

  public void animateRotation(int unwrappedAngle, int wrappedAngle) {
    MathUtils.animateRotation(iconTextFrame, unwrappedAngle, wrappedAngle);
  }

  public void setValueController(AbstractSlider controller) {
    // A null or already attached controller is ignored; the old slider is unsubscribed first so
    // events from two sliders never mix.
    if ((controller != null) && (valueController != controller)) {
      if (valueController != null) {
        valueController.removeListener(this);
      }

      valueController = controller;
      // The cast picks the SliderListener overload of addListener.
      valueController.addListener((AbstractSlider.SliderListener) this);
      valueController.setModeListener(this);

      // by default, take the enabled flag from the controller's auto mode
      valueEnabled = controller.isAutoMode();

      updateEnabledAppearance(valueEnabled, true);
    }
  }

  @Override
  public void onActiveChanged(int index, boolean newActiveFlag) {
    if (focusedFlag != newActiveFlag) {
      focusedFlag = newActiveFlag;
      // The value text turns red while the slider is active and white otherwise.
      valueText.setTextColor(newActiveFlag ? highlightColor : Color.WHITE);
    }
  }

  @Override
  public void onPositionChanged(int index, double newPosition) {
    // Exact comparison: only a different position refreshes the text, and only while the progress
    // value is shown.
    if (progressValue != newPosition) {
      progressValue = newPosition;
      if (progressValueShown) {
        valueText.setText(valueController.formatValue());
      }
    }
  }

  @Override
  public void onScaleChanged(int index, float scale) {

  }

  @Override
  public void onAutoModeChanged(int i, boolean autoSelectedFlag, boolean animateSwitch) {
    // Auto mode (true) hides the arrow and value text and shows the selected icon; manual mode
    // shows both markers and the unselected icon.
    defaultState = autoSelectedFlag;
    setValueChangedMarker(!defaultState);
    setButtonImage(defaultState ? selectedIconRes : unselectedIconRes);
    // Repeated after setValueChangedMarker because that call does nothing when its flag is
    // unchanged, while this always applies the visibility.
    setMarkerVisibility(defaultState ? View.INVISIBLE : View.VISIBLE);
  }

  public boolean isDefaultState() {
    return defaultState;
  }

  public void setProgressValueDisplayed(boolean showProgress) {
    // Turning display back on does not show the text again; it reappears only when the marker
    // visibility is next set.
    progressValueShown = showProgress;

    if (!progressValueShown) {
      valueText.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onClick(View view) {
    if (clickListener != null) {
      // determine if a double click occurred
      if ((System.currentTimeMillis() - lastClickTime) < 300) {
        clickListener.onDoubleClick();
      } else {
        clickListener.onSingleClick();
      }

      lastClickTime = System.currentTimeMillis();
    }
  }

  /**
   * Always reports a single click, without the double-click timing and without updating
   * lastClickTime.
   */
  protected void notifyClick() {
    if (clickListener != null) {
      clickListener.onSingleClick();
    }
  }

  @Override
  public void onModeChanged(int index, boolean enabledFlag) {
    // The slider's mode flag decides clickability and also the gray tint.
    valueEnabled = enabledFlag;

    updateEnabledAppearance(valueEnabled, true);
  }

  public void setHelpText(String title, String description) {
    helpTitle = title;
    helpDescription = description;
  }

  public String getHelpTitle() {
    return helpTitle;
  }

  public String getHelpDescription() {
    return helpDescription;
  }
}
