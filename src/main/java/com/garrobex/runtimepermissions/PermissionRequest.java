package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Object which encapsulates the arguments used for requesting permissions
 * and the listener for the result.
 */
public class PermissionRequest implements Parcelable {

    private final boolean cancelable;
    private final String rationale;

    /**
     * Context and listener are never parcelled. A request read from a Parcel has both null until a
     * Builder restores them with setContext and setListener.
     */
    private Context context = null;
    private final List<RuntimePermission> permissions;
    private PermissionListener listener = null;

    private final Intent intent;
    private final PendingIntent pendingIntent;

    private final int titleResId;
    private final int messageResId;
    private final int iconResId;

    private final boolean showSettings;

    private PermissionRequest(Builder builder) {
        this.rationale = builder.rationale;
        this.context = builder.context;
        this.cancelable = builder.cancelable;
        this.permissions = builder.permissions;
        this.listener = builder.listener;
        this.pendingIntent = builder.pendingIntent;
        this.intent = builder.intent;
        this.titleResId = builder.titleResId;
        this.messageResId = builder.messageResId;
        this.iconResId = builder.iconResId;
        // Taken from the builder's dismissible flag, which starts as true.
        this.showSettings = builder.dismissible;
    }

    private PermissionRequest(Parcel source) {
        this.context = null;
        this.listener = null;
        // Reads must follow exactly the order writeToParcel uses.
        this.cancelable = source.readInt() == 1;
        this.rationale = source.readString();
        // The class loader is needed to unmarshal the PendingIntent and Intent.
        this.pendingIntent = source.readParcelable(PermissionRequest.class.getClassLoader());
        this.intent = source.readParcelable(PermissionRequest.class.getClassLoader());
        this.permissions = new ArrayList<>();
        // The list is always non-null after reading, even when no permissions were written.
        source.readTypedList(this.permissions, RuntimePermission.CREATOR);
        this.titleResId = source.readInt();
        this.messageResId = source.readInt();
        this.iconResId = source.readInt();
        this.showSettings = source.readInt() == 1;
    }

    /**
     * Get this request context
     *
     * @return this request context
     */
    Context getContext() {
        return context;
    }

    /**
     * Get whether this request is cancelable
     *
     * @return Whether this request is cancelable
     */
    public boolean getCancelable() {
        return cancelable;
    }

    /**
     * Get this request permissions
     *
     * @return This request permissions
     */
    public List<RuntimePermission> getPermissions() {
        return permissions;
    }

    /**
     * Get this request listener
     *
     * @return This request listener
     */
    public PermissionListener getListener() {
        return listener;
    }

    /**
     * Get this request pending intent
     *
     * @return This request pending intent
     */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * Get this request intent
     *
     * @return This request intent
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * Get the title resource ID
     *
     * @return The title resource id
     */
    public int getTitleResId() {
        return titleResId;
    }

    /**
     * Get the message resource ID
     *
     * @return The message resource id
     */
    public int getMessageResId() {
        return messageResId;
    }

    /**
     * Get the icon resource ID
     *
     * @return The icon resource id
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * Get the show settings flag
     *
     * @return The show settings flag
     */
    public boolean getShowSettings() {
        return showSettings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is a contract with the Parcel constructor. Adding, removing or reordering a
        // field here must be mirrored there.
        out.writeInt(cancelable ? 1 : 0);
        out.writeString(rationale);
        out.writeParcelable(this.pendingIntent, 0);
        out.writeParcelable(this.intent, 0);
        out.writeTypedList(this.permissions);
        // Note: the context and the listener are not written.
        out.writeInt(this.titleResId);
        out.writeInt(this.messageResId);
        out.writeInt(this.iconResId);
        out.writeInt(this.showSettings ? 1 : 0);
    }

    /**
     * A permission request builder.
     */
    public static class Builder {

        private Context context;
        private final List<RuntimePermission> permissions;
        private PermissionListener listener;

        private boolean cancelable;
        private String rationale;

        private PendingIntent pendingIntent;
        private Intent intent;

        private int titleResId;
        private int messageResId;
        private int iconResId;

        private boolean dismissible = true;

        /**
         * Creates a new Builder object for a permission request.
         *
         * @param context A valid context
         * @param permissions A valid permissions list
         * @param listener The callback that will run. This value may not be {@code null}.
         */
        public Builder(Context context, List<RuntimePermission> permissions, PermissionListener listener) {
            // Only context and listener are checked. A null permissions list throws
            // NullPointerException when copied below.
            if(context == null) {
                throw new IllegalArgumentException("Expect non-null context");
            }

            if(listener == null) {
                throw new IllegalArgumentException("Expect a valid listener");
            }

            this.context = context;
            this.listener = listener;
            this.cancelable = false;
            this.rationale = "";
            // Copied, so later changes to the caller's list do not affect the request.
            this.permissions = new ArrayList<>(permissions);
            this.titleResId = 0;
            this.iconResId = 0;
            this.messageResId = 0;
        }

        /**
         * Creates a new Builder object which will be a copy of the supplied PermissionRequest object
         *
         * @param permissionRequest A PermissionRequest object - may not be {@code null}
         */
        public Builder(PermissionRequest permissionRequest) {
            // Unlike the other constructor, this one does not check context or listener, which are
            // null for an unparcelled request. The permission list is shared with the source
            // request rather than copied.
            this.context = permissionRequest.context;
            this.listener = permissionRequest.listener;
            this.cancelable = permissionRequest.cancelable;
            this.rationale = permissionRequest.rationale;
            this.permissions = permissionRequest.permissions;
            this.pendingIntent = permissionRequest.pendingIntent;
            this.titleResId = permissionRequest.titleResId;
            this.messageResId = permissionRequest.messageResId;
            this.iconResId = permissionRequest.iconResId;
        }

        /**
         * Set this request's context.
         *
         * @param context This request's context
         *
         * @return This builder object
         */
        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Set this request's listener.
         *
         * @param listener This request's listener
         *
         * @return This builder object
         */
        Builder setListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Set whether or not the associated permission request allows the user to cancel it.
         *
         * @param cancelable Whether or not this permission request can be canceled
         * @return This Builder object
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Sets the pending intent of this permission request.
         *
         * @param pendingIntent The pending intent of this request
         * @return This Builder object
         */
        public Builder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        /**
         * Construct and return a PermissionRequest object.
         *
         * @return A fully configured PermissionRequest object
         */
        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }

    /**
     * Parcelable requires a static field with this exact name for unmarshalling.
     */
    public static final Parcelable.Creator<PermissionRequest> CREATOR = new Creator<PermissionRequest>() {
        @Override
        public PermissionRequest createFromParcel(Parcel source) {
            return new PermissionRequest(source);
        }

        @Override
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };
}
