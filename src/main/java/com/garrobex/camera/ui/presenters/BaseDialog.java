/*
 * Builds and shows a modal AlertDialog and reports how it was closed to a DismissListener as an
 * int result. Its view is a padded RelativeLayout holding an optional bold title, a main content
 * view and an optional bottom-right action button. Subclasses configure it in their constructors
 * with setTitle, addButton or addDismissButton and setContentView. Callers must then call build
 * before show or showDialog, because those read the dialog and content layout that build creates.
 * Each close hands a result code to the listener (1 from the dismiss button, 0 by default) and
 * then resets it to 0, while rotate fades the content out, turns it and fades it back in.
 */
package com.garrobex.camera.ui.presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.camera.R;

public abstract class BaseDialog {
    /**
     * Fraction of the screen width that show() uses for both sides of the dialog window.
     */
    private static final Double DEFAULT_RATIO = 0.90d;
    private final int margin;
    private final Animation fadeInAnim;
    private final Animation fadeOutAnim;
    protected final Context context;
    protected View contentView;
    private RelativeLayout contentLayout;
    /**
     * Filled once, in the constructor, with the default display size in pixels.
     */
    private Point screenSize = new Point();
    private Button actionButton = null;
    private TextView titleView = null;
    private AlertDialog dialog;
    private DismissListener dismissListener;
    /**
     * Result passed to the listener on the next dismissal; it stays 0 when the dialog closes other
     * than through dismissWithResult.
     */
    private int dismissResult = 0;
    private int backgroundRes = R.color.opacity_black_overlay;

    public BaseDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);


        // Default empty content, so build always has a view to place; setContentView replaces it.
        contentView = new RelativeLayout(this.context);
        margin = this.context.getResources().getDimensionPixelSize(R.dimen.content_optimization_margin);
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
    }

    /**
     * Requires build to have run, because contentLayout is created only there. Each call replaces
     * the fade-out listener, so the angle applied when the fade-out ends is the one passed to the
     * most recent call.
     */
    public void rotate(final int rotation) {
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Turning the layout while it is faded out hides the jump between angles; the
                // fade-in then reveals it at the new angle.
                contentLayout.setRotation(rotation);
                contentLayout.startAnimation(fadeInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentLayout.startAnimation(fadeOutAnim);
    }

    /**
     * Returns the width-based size, so the window is square: on a 1080 px wide screen with ratio
     * 0.90, both sides are 972 px.
     */
    private int scaleHeight(Double ratio) {
        return scaleWidth(ratio);
    }

    private int scaleWidth(Double ratio) {
        // intValue truncates toward zero, so 1080 × 0.9 = 972.0 gives 972 and 1081 × 0.9 = 972.9
        // also gives 972.
        Double optimisedWidthD = screenSize.x * ratio;
        return optimisedWidthD.intValue();
    }

    /**
     * Only one action button is kept: a later call replaces the earlier one, and only the button
     * present when build runs is added. With a null listener the button does nothing when clicked.
     */
    protected BaseDialog addButton(String label, final View.OnClickListener listener) {
        actionButton = new Button(context);
        actionButton.setText(label.toUpperCase());
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionButton.setLayoutParams(layoutParams);

        if (listener != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            });
        }
        return this;
    }

    /**
     * The button closes the dialog with result 1.
     */
    protected BaseDialog addDismissButton(String label) {
        return addButton(label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithResult(1);
            }
        });
    }

    /**
     * Like addButton, this only takes effect if called before build; the text size is read as raw
     * pixels from the dimension resource.
     */
    protected BaseDialog setTitle(String title) {
        titleView = new TextView(context);
        titleView.setText(title);
        int absoluteTextSize = context.getResources().getDimensionPixelSize(R.dimen.content_optimization_dialog_title_size);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, absoluteTextSize);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        return this;
    }

    /**
     * A null argument is ignored and keeps the previous content, which by default is the empty
     * layout from the constructor.
     */
    protected BaseDialog setContentView(View contentView) {
        if (contentView != null) {
            this.contentView = contentView;
        }
        return this;
    }

    /**
     * Each call creates a fresh dialog and layouts from the current title, button and content. IDs
     * are assigned before the content's layout params are built because the BELOW and ABOVE rules
     * refer to them; the content then fills the space between the title and the button.
     */
    public BaseDialog build() {
        RelativeLayout rootLayout = new RelativeLayout(context);
        contentLayout = new RelativeLayout(context);
        rootLayout.addView(contentLayout);
        contentLayout.setId(R.id.bb_dialog_main_view);

        if (titleView != null) {
            contentLayout.addView(titleView);
            titleView.setId(R.id.bb_dialog_title);
        }
        if (actionButton != null) {
            contentLayout.addView(actionButton);
            actionButton.setId(R.id.bb_dialog_cancel_button);
        }
        if (contentView != null) {
            contentLayout.addView(contentView);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (titleView != null) {
                layoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
            }
            if (actionButton != null) {
                layoutParams.addRule(RelativeLayout.ABOVE, actionButton.getId());
            }
            contentView.setLayoutParams(layoutParams);
        }

        contentLayout.setPadding(margin, margin, margin, margin);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialogBuilder.setView(rootLayout);
        dialog = dialogBuilder.create();
        // This runs on every dismissal, whatever caused it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // When a listener is set, the dialog reference is dropped after notifying, so show
                // and dismissWithResult do nothing until build runs again. Without a listener, the
                // built dialog stays and can be shown again.
                if (dismissListener != null) {
                    dismissListener.onDismissed(dismissResult);
                    dialog = null;
                }
                // Resetting stops a later dismissal that bypasses dismissWithResult from reporting
                // a stale code.
                dismissResult = 0;
            }
        });
        return this;
    }

    public void show() {
        showDialog(DEFAULT_RATIO);
    }

    /**
     * Does nothing before build or after a dismissal that cleared the dialog. The window is sized
     * after show, and the content layout gets the same square size computed from the screen width.
     */
    public void showDialog(Double screenRatio) {
        if (dialog != null) {
            dialog.show();

            int optimisedHeight = scaleHeight(screenRatio);
            int optimisedWidth = scaleWidth(screenRatio);

            Window dialogWindow = dialog.getWindow();
            dialogWindow.setBackgroundDrawableResource(backgroundRes);
            dialogWindow.setLayout(optimisedWidth, optimisedHeight);

            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(optimisedWidth, optimisedHeight));
        }
    }

    public BaseDialog setDismissListener(DismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * The code is stored before dismissing because the dismiss listener reads it; without a built
     * dialog the call is ignored and the code is not kept.
     */
    public void dismissWithResult(int result) {
        if (dialog != null) {
            dismissResult = result;
            dialog.dismiss();
        }
    }

    public interface DismissListener {
        public void onDismissed(int result);
    }
}
