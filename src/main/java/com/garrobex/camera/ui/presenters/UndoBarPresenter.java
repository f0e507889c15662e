/*
 * Shows an undo bar after an item is removed from a DataAdapter, and ends the deletion either by
 * undo or by dismissal. showUndo asks the adapter to remove the item and fades the bar in once the
 * removal is reported. The bar's button calls flushPendingData and fades the bar out. Dismissal,
 * an outside touch or a second show hides it at once and calls removePendingData. A static list of
 * weak references lets getInstance find a presenter by the index it got from create.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 * This class manages the undo bar shown after a deletion. Each instance is registered by index
 * so that it can be looked up later.
 */
public final class UndoBarPresenter {

    /**
     * Entries are never removed, so an index keeps pointing at its presenter; once that presenter
     * is collected, getInstance returns null for it.
     */
    private static final ArrayList<WeakReference<UndoBarPresenter>> instances =
            new ArrayList<>();
    /**
     * The bar made at construction; restoreUndo puts it back into bar after createBar has replaced
     * it.
     */
    private final UndoBar undoBar;
    private int index;
    /**
     * Current bar used by the public methods; createBar replaces it with a newly inflated bar.
     */
    private UndoBar bar;
    private DataAdapter deletionStore;
    /**
     * While false, setPosition does nothing and the bar keeps its layout position.
     */
    protected boolean deferPosition = false;
    /**
     * Shared with the inner bar: set by show, cleared by hideBar, and read by dismiss and
     * onExternalTouch.
     */
    private boolean barVisible = false;

    /**
     * Set by the undo button's touch listener on ACTION_DOWN and cleared on ACTION_UP, so a press
     * held on the button blocks outside dismissal.
     */
    private boolean touchDown = false;

    private boolean pendingUndo = false;

    private UndoBarPresenter(Context context, FrameLayout container, DataAdapter dataAdapter) {
        this.deletionStore = dataAdapter;
        createBar(context, container);
        undoBar = this.bar;
    }

    public static UndoBarPresenter create(
            Context context,
            FrameLayout container,
            DataAdapter dataAdapter) {

        UndoBarPresenter presenter = new UndoBarPresenter(context, container, dataAdapter);
        synchronized (instances) {
            // The index is the list size before adding, so presenters get 0, 1, 2 in creation
            // order; the lock keeps two creates from getting the same index.
            presenter.index = instances.size();
            instances.add(new WeakReference<>(presenter));
            return presenter;
        }
    }

    public void createBar(Context context, FrameLayout container) {
        this.bar = new UndoBar(context, container);
    }

    /**
     * Get this instance's index. You will need this if you want to access the ui from your later
     * instances.
     */
    public int getIndex() {
        return index;
    }

    public static UndoBarPresenter getInstance(int index) {
        synchronized (instances) {
            return index >= 0 && index < instances.size() ? instances.get(index).get() : null;
        }
    }

    /**
     * Restores the original undo bar and, if an undo was pending, shows it again while the
     * data store still has a pending deletion.
     */
    public void restoreUndo() {
        bar = undoBar;
        // The flag is cleared before the check, so one pending undo shows the bar at most once.
        if (pendingUndo) {
            pendingUndo = false;
            if (deletionStore.hasPendingData()) {
                undoBar.show();
            }
        }
    }

    public void showUndo(LocalData data, final DataAdapter.DataCallback callback) {
        bar.showUndoDeletion(data, callback);
    }

    public void dismissUndo() {
        bar.dismiss();
    }

    public void updateMargins() {
        // Only re-applies the bar margins, which depend on orientation.
        bar.updateMargins();
    }

    /**
     * Dismisses the undo bar when a touch starts anywhere but on its button.
     */
    public void onExternalTouch(MotionEvent event) {
        if (barVisible) {
            if (!touchDown) {
                // Only ACTION_DOWN dismisses, so later events of the same gesture leave the bar
                // alone.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    bar.dismiss();
                }
            }
        }
    }

    public void setDeferPosition(boolean deferPosition) {
        this.deferPosition = deferPosition;
    }

    void setPosition(int x, int y) {
        bar.setBarPosition(x, y);
    }

    void setRotation(int rot) {
        bar.setRotation(rot);
    }

    int getBarWidth() {
        // Also 0 before the bar has been laid out, since View.getWidth is 0 then.
        if (bar != null) {
            return bar.getWidth();
        }
        return 0;
    }

    private class UndoBar {

        private Context context;
        private FrameLayout container;
        private ViewGroup bar;
        private int rotation;

        void setRotation(int rot) {
            this.rotation = rot;
        }

        UndoBar(Context context, FrameLayout container) {
            this.context = context;
            this.container = container;
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attachToRoot true adds the layout to the container, and the bar view
            // is then found inside it.
            bar = (ViewGroup) inflater.inflate(R.layout.undo_bar, this.container, true)
                    .findViewById(R.id.camera_undo_deletion_bar);
            View btn = bar.findViewById(R.id.camera_undo_deletion_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                    hideBar(true);
                }
            });
            // A clickable bar consumes touches on its background, so they do not reach views
            // beneath it.
            bar.setClickable(true);
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchDown = true;
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        touchDown = false;
                    }
                    // Returning false leaves the event unconsumed, so the click listener above
                    // still fires.
                    return false;
                }
            });
            bar.setVisibility(View.INVISIBLE);
            updateMargins();
        }

        void show() {
            // A bar already visible is dismissed first, which calls removePendingData for the
            // earlier deletion before the new one is shown.
            if (barVisible) {
                dismiss();
            }
            Logger.verbose("DelM", "showing undo bar");
            barVisible = true;
            bar.setAlpha(0);
            bar.setVisibility(View.VISIBLE);
            // setListener(null) clears the listener a previous hideBar attached to the view's
            // animator, which would otherwise hide the bar when this fade-in ends.
            bar.animate()
                    .setDuration(200)
                    .alpha(1.0f)
                    .setListener(null)
                    .start();
        }

        int getWidth() {
            return bar != null ? bar.getWidth() : 0;
        }

        void showUndoDeletion(LocalData data, final DataAdapter.DataCallback callback) {
            deletionStore.removeItem(data, new DataAdapter.DataCallback() {
                @Override
                public void onItemRemoved(LocalData removed) {
                    Logger.verbose("DelM", "debug-4383218 showUndoDeletionBar data:" + removed);
                    // Shows through the outer bar field, which may be a bar from createBar rather
                    // than this one.
                    UndoBarPresenter.this.bar.show();
                    if (callback != null) {
                        callback.onItemRemoved(removed);
                    }
                }
            });
        }

        void dismiss() {
            if (barVisible) {
                // Hides without animation, then tells the store to drop its pending data.
                hideBar(false);
                deletionStore.removePendingData();
            }
        }

        void undo() {
            // Undo only flushes the store; the click handler hides the bar afterwards with a fade.
            deletionStore.flushPendingData();
        }

        void hideBar(boolean doAnimation) {
            Logger.verbose("DelM", "Hiding undo deletion bar");
            barVisible = false;
            if (bar != null) {
                if (doAnimation) {
                    // The fade lasts 200 ms and the bar becomes INVISIBLE only when it ends, while
                    // barVisible is already false during the fade.
                    bar.animate()
                            .setDuration(200)
                            .alpha(0.0f)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(final Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    bar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(final Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(final Animator animation) {
                                }
                            })
                            .start();
                } else {
                    bar.setVisibility(View.INVISIBLE);
                }
            }
        }

        void setBarPosition(int x, int y) {
            if (deferPosition && bar != null) {
                bar.setX(x);
                bar.setY(y);
                bar.setRotation(rotation);
            }
        }

        void updateMargins() {
            if (bar != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
                int bottom = (int) context.getResources().getDimension(R.dimen.undo_bar_bottom_margin);
                int bottomLand =
                        (int) context.getResources().getDimension(R.dimen.undo_bar_bottom_margin_land);
                // Portrait uses undo_bar_bottom_margin and every other orientation the landscape
                // dimension; only the bottom margin changes.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams.setMargins(
                            layoutParams.leftMargin,
                            layoutParams.topMargin,
                            layoutParams.rightMargin,
                            bottom);
                } else {
                    layoutParams.setMargins(
                            layoutParams.leftMargin,
                            layoutParams.topMargin,
                            layoutParams.rightMargin,
                            bottomLand);
                }
                // Editing the params does not lay the view out again, so the new margins take
                // effect only after this request.
                bar.requestLayout();
            }
        }
    }
}
