package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a single runtime permission, contains information regarding permission name, if marked as essential to
 * the calling application, the rationale resource ID and learn more icon to be displayed (if available),
 * and the current permission state.
 */
public class RuntimePermission implements Parcelable {
    /**
     * Only state and rationaleShown change after construction. equals and hashCode use only the
     * final fields, so list lookups still match after a state change.
     */
    private final String name;
    private final boolean essential;
    private final int rationaleResId;
    private final String rationaleText;
    private final LearnMoreActivity.RationaleIcon learnMore;

    private boolean rationaleShown;
    private PermissionState state;

    /**
     * Parcelled by ordinal, so reordering or inserting constants changes what parcels already
     * written will read back as.
     */
    enum PermissionState {
        Unknown,
        Granted,
        Denied,
        Blocked
    }

    /**
     * Builder to create a runtime permission.
     */
    public static class RuntimePermissionBuilder {
        private final String name;
        private boolean essential;
        private int rationaleResId;
        private String rationaleText;
        private LearnMoreActivity.RationaleIcon learnMore;

        /**
         * Create new RuntimePermissionBuilder with required parameters.
         *
         * @param name The permission name to build permission with.
         */
        public RuntimePermissionBuilder(String name) {
            // A null or empty name is rejected here, so name is never null and equals and hashCode
            // can use it directly.
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Invalid permission name");
            }
            this.name = name;
        }

        /**
         * Set the rationale resource id to be supplied/displayed for the permission
         *
         * @param id The rationale resource id
         */
        public RuntimePermissionBuilder setRationaleResId(int id) {
            this.rationaleResId = id;
            return this;
        }

        /**
         * Set the essential flag for the permission
         *
         * @param value true if the permission is essential
         */
        public RuntimePermissionBuilder setEssential(boolean value) {
            this.essential = value;
            return this;
        }

        /**
         * Instantiate and build the runtime permission, and associated permission information using pre-built
         * information/data in builder
         *
         * @return runtime permission
         */
        public RuntimePermission build() {
            return new RuntimePermission(this);
        }
    }

    private RuntimePermission(final RuntimePermissionBuilder runtimePermissionBuilder) {
        name = runtimePermissionBuilder.name;
        essential = runtimePermissionBuilder.essential;
        rationaleResId = runtimePermissionBuilder.rationaleResId;
        rationaleText = runtimePermissionBuilder.rationaleText;
        learnMore = runtimePermissionBuilder.learnMore;
        // A new permission starts Unknown, with its rationale not yet shown.
        setState(PermissionState.Unknown);
    }

    /*
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: name, essential, resource ID,
        // text, state ordinal, rationaleShown, icon.
        dest.writeString(name);
        dest.writeByte((byte) (essential ? 1 : 0));
        dest.writeInt(rationaleResId);
        dest.writeString(rationaleText);
        dest.writeInt(state.ordinal());
        dest.writeByte((byte) (rationaleShown ? 1 : 0));
        // The icon travels by name. Null stays null.
        String learnMoreString = learnMore != null ? learnMore.toString() : null;
        dest.writeString(learnMoreString);
    }

    /**
     * Define the creator to be used when recreating the permission request
     */
    public static final Parcelable.Creator<RuntimePermission> CREATOR
            = new Parcelable.Creator<RuntimePermission>() {

        public RuntimePermission createFromParcel(Parcel in) {
            return new RuntimePermission(in);
        }

        public RuntimePermission[] newArray(int size) {
            return new RuntimePermission[size];
        }
    };

    private RuntimePermission(Parcel p) {
        name = p.readString();
        essential = p.readByte() != 0;
        rationaleResId = p.readInt();
        rationaleText = p.readString();
        // An ordinal outside PermissionState throws ArrayIndexOutOfBoundsException.
        state = PermissionState.values()[p.readInt()];
        rationaleShown = p.readByte() != 0;
        String learnMoreString = p.readString();
        // Read back with valueOf, which relies on toString() returning the constant's name.
        learnMore = learnMoreString != null ? LearnMoreActivity.RationaleIcon.valueOf(learnMoreString) : null;
    }

    /*
     * Public getter methods
     */

    /**
     * Get the name of the permission.
     *
     * @return permission name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the essential flag for the permission.
     *
     * @return true if the permission is marked essential
     */
    public boolean isEssential() {
        return essential;
    }

    /**
     * Get the rationale resource ID for the permission (if available).
     *
     * @return rationale string resource ID
     */
    public int getRationaleResId() {
        return rationaleResId;
    }

    /**
     * Get the rationale text for the permission (if available).
     *
     * @return rationale text
     */
    public String getRationaleText() {
        return rationaleText;
    }

    /**
     * Get the learn more image enum to utilize for the permission (if available).
     *
     * @return learn more image enum
     */
    public LearnMoreActivity.RationaleIcon getLearnMore() {
        return learnMore;
    }

    /*
     * Public methods
     */

    /**
     * Return true if the permission has been granted.
     *
     * @return true if permission state is granted
     */
    public boolean isGranted() {
        return getState() == PermissionState.Granted;
    }

    /*
     * Package private getter/setter methods
     */

    PermissionState getState() {
        return state;
    }

    void setState(PermissionState state) {
        this.state = state;
    }

    boolean isRationaleShown() {
        return rationaleShown;
    }

    void setRationaleShown(boolean rationaleShown) {
        this.rationaleShown = rationaleShown;
    }

    /*
     * Override methods
     */

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RuntimePermission that = (RuntimePermission) o;

        if (essential != that.essential) {
            return false;
        }
        if (rationaleResId != that.rationaleResId) {
            return false;
        }
        // A null rationale text equals only a null one.
        if (rationaleText == null && that.rationaleText != null) {
            return false;
        }
        if (rationaleText != null && !rationaleText.equals(that.rationaleText)) {
            return false;
        }
        if (learnMore != that.learnMore) {
            return false;
        }
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. A null text or icon adds nothing to the hash.
        int result = name.hashCode();
        result = 31 * result + (essential ? 1 : 0);
        result = 31 * result + rationaleResId;
        if (rationaleText != null) {
            result = 31 * result + rationaleText.hashCode();
        }
        if (learnMore != null) {
            result = 31 * result + learnMore.hashCode();
        }
        return result;
    }

}
