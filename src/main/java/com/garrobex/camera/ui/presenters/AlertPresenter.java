/*
 * Shows either a timed coach-mark alert bar or a help overlay inside a caller-supplied container,
 * and relays their lifecycle to registered listeners. One showing flag covers both paths, so while
 * an alert or an overlay step is up, new show requests are ignored. Alerts report back through the
 * AlertListener methods, which end in dismiss. The help overlay is created lazily through
 * ensureControls and reports through onStepShown and onFinished.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.view.ViewGroup;

import com.garrobex.camera.R;
import com.garrobex.camera.util.observer.ListenerRegistry;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertAppearance;
import com.garrobex.widget.alertview.AlertBarView;
import com.garrobex.widget.alertview.AlertListener;
import com.garrobex.widget.alertview.PredefinedAlert;
import com.garrobex.widget.overlay.CalloutLayout;
import com.garrobex.widget.overlay.CalloutListener;

public class AlertPresenter extends ListenerRegistry<AlertPresenter.AlertPresenterListener> implements HelpOverlayPresenter.HelpOverlayListener, CalloutListener, AlertListener {

    /**
     * Set by showAlert and cleared by dismiss or onDismiss; dismiss does nothing while it is null.
     */
    private ViewGroup container;

    public interface AlertPresenterListener extends HelpOverlayPresenter.HelpOverlayListener {
        void onHidden();

        void onDismissed();
    }

    /**
     * Read once from resources at construction and applied to every alert bar as its closed color.
     */
    final private int closedColor;
    private Context context;

    public AlertPresenter(final Context context) {
        this.context = context;
        closedColor = context.getResources().getColor(R.color.sulphur_yellow);
    }

    @Override
    public void onDismiss() {
        if (showing) {
            container.removeView(overlay);
            container = null;
            this.overlay = null;
            showing = false;
            for (AlertPresenterListener listener : listeners) {
                if (listener != null) {
                    listener.onHidden();
                }
            }
        }
    }

    private AlertBarView alertView;

    /**
     * Show the alert.
     * If an alert is displaying already, no action will be taken.
     *
     * @return true if it was shown.
     */
    public boolean showAlert(ViewGroup container, String message, int timeoutMs) {
        if (!showing) {
            this.container = container;
            // dismiss nulls this field, so each alert shown after a dismissal gets a fresh bar
            // view.
            if (alertView == null) {
                alertView = new AlertBarView(context);
            }
            this.container.addView(alertView);

            PredefinedAlert alert = new PredefinedAlert.Builder()
                    .setMessage(message)
                    .setTimeout(timeoutMs)
                    .setColorScheme(AlertAppearance.COACH_MARK)
                    .build();
            // Registering here routes close and action events back to onAlertClosed and
            // onAlertAction.
            alert.addListener(this);
            alertView.setCurrentAlert(alert);
            alertView.setClosedColor(closedColor);
            showing = true;
            return true;
        }
        return false;
    }

    @Override
    public void onAlertShown(Alert alert) {
    }

    @Override
    public void onAlertClosed(Alert alert, AlertListener.CloseReason reason) {
        // Any close reason removes the bar and notifies listeners with onDismissed.
        dismiss();
    }

    @Override
    public void onAlertAction(Alert alert, AlertListener.ActionType actionType) {
        if (actionType == AlertListener.ActionType.BUTTON_TIMEOUT) {
            dismiss();
        }
    }


    public void dismiss() {
        // The container check keeps this from acting when showing was set by the help overlay,
        // since only showAlert assigns the container.
        if (showing && this.container != null) {
            this.container.removeView(alertView);

            container = null;
            alertView = null;

            showing = false;
            for (AlertPresenterListener listener : listeners) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        }
    }

    private HelpOverlayPresenter controls;

    /**
     * Created on first use and kept until onFinished drops it, so the next run gets a new
     * presenter with this class as its listener.
     */
    private HelpOverlayPresenter ensureControls() {
        if (controls == null) {
            controls = new HelpOverlayPresenter(context);
            controls.setListener(this);
        }
        return controls;
    }

    public void showControls(ViewGroup group, OnscreenAdvancedControls view) {
        if (!showing) {
            ensureControls().startWithControls(group, view);
        }
    }

    public void hideControls() {
        // Does nothing unless showing is set, which onStepShown does once an overlay step appears.
        if (showing) {
            ensureControls().stop();
        }
    }

    public void showPreviewControls(ViewGroup group, OnScreenAdvancedControl view) {
        if (!showing) {
            ensureControls().startWithTarget(group, view);
        }
    }

    private boolean showing = false;
    private CalloutLayout overlay;

    @Override
    public void onStepShown() {
        for (AlertPresenterListener listener : listeners) {
            if (listener != null) {
                listener.onStepShown();
            }
        }
        // Setting the flag blocks showAlert and further showControls calls until onFinished clears
        // it.
        showing = true;
    }

    @Override
    public void onFinished() {
        for (AlertPresenterListener listener : listeners) {
            if (listener != null) {
                listener.onFinished();
            }
        }
        // Clearing both the listener and the reference means ensureControls builds a new presenter
        // next time.
        if (controls != null) {
            controls.setListener(null);
            controls = null;
        }
        showing = false;
    }
}
