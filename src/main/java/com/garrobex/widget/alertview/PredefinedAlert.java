/*
 * Defines a message alert whose look comes from a color scheme, with an icon and up to two buttons
 * held in small value holders, and which can be written to and rebuilt from a Parcel. The builders
 * edit one shared instance through the alert's own setters, so the ensureModifiable check applies
 * to them as well. When AlertView realizes the alert, realizeView validates the content and
 * buttons, marks the alert realized and builds an AlertContentLayout. getHost then returns that
 * layout, so the fade animation is applied through it rather than through view alpha. equals
 * compares all four holders, and AlertView relies on it to notice when an equal alert is set
 * again, in which case it swaps the view without animating.
 */
package com.garrobex.widget.alertview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * Predefined alerts have a visual look established by their color scheme.
 * They provide a message and action buttons.
 * 
 */

public final class PredefinedAlert extends InternalAlert {
	/**
	 * A builder for PredefinedAlert objects with a single button that
	 * dismisses the alert after a timeout.
	 */
	public static class TimedAlertBuilder extends Builder {

		private final ButtonSpec spec;

		/**
		 * Calling useSingleButton here switches the shared alert to single-button mode and drops
		 * any dual buttons. It throws IllegalStateException if the alert has already been
		 * realized.
		 */
		TimedAlertBuilder(PredefinedAlert alert) {
			super(alert);

			// The spec is kept by reference, so later setTimeout calls edit the button inside the
			// alert directly.
			spec = alert.useSingleButton().getButton();
		}

		/**
		 * Set the timeout of the alert.
		 * 
		 * @param duration
		 *            The timeout to set
		 * @return This builder
		 */
		@Override
		public TimedAlertBuilder setTimeout(long duration) {
			// A negative duration throws before anything changes; zero is accepted.
			spec.setDismissTimeout(duration);
			return this;
		}
	}

	/**
	 * Builder for {@link PredefinedAlert} objects
	 * 
	 *
	 */
	public static class Builder {

		/**
		 * Every builder in a toTimed chain points at this one instance, so build simply hands it
		 * back.
		 */
		final PredefinedAlert alert;

		public Builder() {
			alert = new PredefinedAlert();
		}

		Builder(PredefinedAlert alert) {
			this.alert = alert;
		}

        /**
         * Set the color scheme of the PredefinedAlert. The
         * color scheme must be a non-custom definition.
         *
         * @param colorDefinition
         * @return This builder
         */
		public Builder setColorScheme(AlertAppearance colorDefinition) {
			alert.setColorScheme(colorDefinition);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			alert.setMessage(message);
			return this;
		}

		/**
		 * Each call makes a new builder, but useSingleButton keeps an existing single button, so
		 * earlier timeout settings survive.
		 */
		public TimedAlertBuilder toTimed() {
			return new TimedAlertBuilder(alert);
		}
		
		public TimedAlertBuilder setTimeout(long timeout) {
			return toTimed().setTimeout(timeout);
		}

		/**
		 * No copy is made, so setters called after build still change the returned alert until it
		 * is realized.
		 */
		public PredefinedAlert build() {
			return alert;
		}

	}

	public static final class ButtonSpec {

		/**
		 * Ordinals of these constants are written to parcels, so reordering them changes how
		 * stored alerts are read back.
		 */
		enum ButtonAction {
			NONE, TEXT, DRAWABLE, DISMISS
		}

		// These fields are written to and read from the parcel by
		// PredefinedAlert
		CharSequence text;
		Drawable icon;
		int iconResId;
		/**
		 * An empty description is the "absent" value: writeButton then writes flag 0 and
		 * readButton keeps this default.
		 */
		String contentDescription = "";
		ButtonAction action = ButtonAction.NONE;
		long timeout;
		boolean dismissable;

		ButtonSpec() {
		}
		
		/**
		 * Set the time the button should be dismissed after
		 * 
		 * @param timeout
		 */
		void setDismissTimeout(long timeout) {
			// The check runs before any field is written, so a rejected timeout leaves the spec
			// unchanged.
			if (timeout < 0)
				throw new IllegalArgumentException("Timeout cannot be negative");

			// Besides the timeout, this sets the action to DISMISS, which is what lets
			// SingleButton.validate accept a button that was otherwise never configured.
			this.action = ButtonAction.DISMISS;
			this.timeout = timeout;
			this.dismissable = true;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof ButtonSpec) {
				ButtonSpec b = (ButtonSpec) o;
				if ((text != null ? text.equals(b.text) : b.text == null)
						&& (contentDescription != null ? contentDescription.equals(b.contentDescription) : b.contentDescription == null)
						&& (icon != null ? icon.equals(b.icon) : b.icon == null)
						&& action == b.action 
						&& iconResId == b.iconResId
						&& timeout == b.timeout
						&& dismissable == b.dismissable)
					result = true;
			}
			return result;
		}

	}

	public static abstract class ButtonGroup {
		ButtonGroup() {
		}
	}

	public static final class SingleButton extends ButtonGroup {
		final ButtonSpec button = new ButtonSpec();

		public ButtonSpec getButton() {
			return button;
		}

		void validate() {
			// A fresh single button has action NONE, so realizing it without setting a timeout
			// fails here.
			if ( button.action == ButtonSpec.ButtonAction.NONE)
				throw new UnsupportedOperationException("Button spec type NONE is not supported in the single button case");
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof SingleButton) {
				SingleButton n = (SingleButton) o;
				result = button.equals(n.button);
			}
			return result;
		}
	}

	public static final class DualButtons extends ButtonGroup {
		final ButtonSpec first = new ButtonSpec();
		final ButtonSpec second = new ButtonSpec();

		public ButtonSpec getFirst() {
			return first;
		}

		public ButtonSpec getSecond() {
			return second;
		}

		void validate() {
			// Both buttons must share one action, and it cannot be NONE; for example TEXT and
			// DISMISS fail the first check.
			if (second.action != first.action)
				throw new UnsupportedOperationException("Buttons must have the same type");
			
			if (second.action ==  ButtonSpec.ButtonAction.NONE)
				throw new UnsupportedOperationException("Buttons can't have type NONE");
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof DualButtons) {
				DualButtons n = (DualButtons) o;
				if (second.equals(n.second) && first.equals(n.first))
					result = true;
			}
			return result;
		}
	}
	
	static class ButtonSet {
		enum ButtonMode {
			NONE,
			SINGLE,
			DUAL
		}
		
		SingleButton single;
		DualButtons dual;
		ButtonMode mode = ButtonMode.NONE;
		
		/**
		 * Mode NONE skips both checks, so an alert with no buttons passes validation.
		 */
		void validate() {
			if (mode == ButtonMode.SINGLE)
				single.validate();
			else if (mode == ButtonMode.DUAL)
				dual.validate();
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof ButtonSet) {
				ButtonSet n = (ButtonSet) o;
				if ((single != null ? single.equals(n.single) : true)
						&& (dual != null ? dual.equals(n.dual) : true)
						&& mode == n.mode)
					result = true;
			}
			return result;
		}

	}

	static class Icon {
		Drawable drawable;
		int resourceId = 0;
		String name = "";

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof Icon) {
				Icon l = (Icon) o;
				if ((drawable != null ? drawable.equals(l.drawable) : true)
						&& (name != null ? name.equals(l.name) : true)
						&& resourceId == l.resourceId)
					result = true;
			}
			return result;
		}
	}

	/**
	 * Theme ordinals are parceled, just like the color and button enums.
	 */
	public enum Theme {
		NONE, DARK, BRIGHT
	}

	static class AlertStyle {
            
		AlertAppearance color = AlertAppearance.DEFAULT;
		int size = 0;
		Theme theme = Theme.NONE;
		int margin;

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof AlertStyle) {
				AlertStyle n = (AlertStyle) o;
				if (color == n.color
						&& size == n.size
						&& theme == n.theme 
                        && margin == n.margin)
					result = true;
			}
			return result;
		}
	}

	private final AlertStyle style = new AlertStyle();
	private final Icon icon = new Icon();
	private final ButtonSet buttons = new ButtonSet();
    
	/**
	 * Set only by realizeView; until then getHost returns null.
	 */
	private AlertContentLayout view;
	

	//
	// Parcelable
	//
	private PredefinedAlert(Parcel source) {
		// Fields are read in exactly the order writeToParcel writes them: style, icon, content,
		// then buttons. An ordinal outside an enum's range makes values() indexing throw.
		this();

		// AlertStyle
		style.color = AlertAppearance.values()[source.readInt()];
		style.size = source.readInt();
		style.theme = PredefinedAlert.Theme.values()[source.readInt()];
		style.margin = source.readInt();
		
		// Icon
		if (source.readInt() == 1) {
			Bitmap b = source.readParcelable(this.getClass().getClassLoader());
			// The icon comes back as a new BitmapDrawable wrapping the parceled Bitmap.
			icon.drawable = new BitmapDrawable(b);
		}
		icon.resourceId = source.readInt();
		if (source.readInt() == 1)
			icon.name = source.readString();

		// Content
		if (source.readInt() == 1)
			content.text = source.readString();
		content.textResId = source.readInt();
		content.flagged = source.readByte() != 0;

		// Buttons
		buttons.mode = PredefinedAlert.ButtonSet.ButtonMode.values()[source.readInt()];
		if (buttons.mode == ButtonSet.ButtonMode.SINGLE) {
			buttons.single = new PredefinedAlert.SingleButton();
			readButton(source, buttons.single.button);
		} else if (buttons.mode == ButtonSet.ButtonMode.DUAL) {
			buttons.dual = new PredefinedAlert.DualButtons();
			// Second is read before first, matching the order in writeToParcel.
			readButton(source, buttons.dual.second);
			readButton(source, buttons.dual.first);
		}
	}

	/**
	 * Each optional field is preceded by an int flag, 1 meaning present, so a reader cannot skip a
	 * field without breaking every read after it.
	 */
	private void readButton(Parcel source, ButtonSpec buttonSpec) {
		buttonSpec.action = ButtonSpec.ButtonAction.values()[source.readInt()];
		if (source.readInt() == 1)
			buttonSpec.contentDescription = source.readString();
		if (source.readInt() == 1) {
			Bitmap b = source.readParcelable(this.getClass().getClassLoader());
			buttonSpec.icon = new BitmapDrawable(b);
		}
		if (source.readInt() == 1)
			buttonSpec.text = source.readString();
		buttonSpec.iconResId = source.readInt();
		buttonSpec.timeout = source.readLong();
		buttonSpec.dismissable = (source.readInt() == 1 ? true : false);
	}

	/**
	 * The loader-taking variant ignores its loader; readParcelable uses this class's own loader
	 * instead.
	 */
	public static final Creator<PredefinedAlert> CREATOR = new Parcelable.ClassLoaderCreator<PredefinedAlert>() {
		@Override
		public PredefinedAlert createFromParcel(Parcel source) {
			return new PredefinedAlert(source);
		}

		@Override
		public PredefinedAlert createFromParcel(Parcel source, ClassLoader loader) {
			return createFromParcel(source);
		}

		@Override
		public PredefinedAlert[] newArray(int size) {
			return new PredefinedAlert[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Style
		dest.writeInt(style.color.ordinal());
		dest.writeInt(style.size);
		dest.writeInt(style.theme.ordinal());
		dest.writeInt(style.margin);
		
		// Icon
		if (this.icon.drawable != null) {
			dest.writeInt(1);
			// The drawable must be a BitmapDrawable for this cast to work, since only its Bitmap
			// is written.
			dest.writeParcelable(((BitmapDrawable) this.icon.drawable).getBitmap(), flags);
		} else {
			dest.writeInt(0);
		}
		dest.writeInt(this.icon.resourceId);
		// The empty default name is written as flag 0, so the reader keeps "" as well.
		if (!this.icon.name.isEmpty()) {
			dest.writeInt(1);
			dest.writeString(this.icon.name);
		} else {
			dest.writeInt(0);
		}

		// Content
		if (content.text != null && !content.text.toString().isEmpty()) {
			// Text is written through toString, so it is read back as a plain String. Empty text
			// writes flag 0 and is read back as null.
			dest.writeInt(1);
			dest.writeString(content.text.toString());
		} else {
			dest.writeInt(0);
		}
		dest.writeInt(content.textResId);
		dest.writeByte((byte) (content.flagged ? 1 : 0));

		// Buttons
		dest.writeInt(buttons.mode.ordinal());
		if (buttons.mode == ButtonSet.ButtonMode.SINGLE)
			writeButton(dest, flags, buttons.single.button);
		else if (buttons.mode == ButtonSet.ButtonMode.DUAL) {
			writeButton(dest, flags, buttons.dual.second);
			writeButton(dest, flags, buttons.dual.first);
		}
	}

	private void writeButton(Parcel dest, int flags, ButtonSpec buttonSpec) {
		
		dest.writeInt(buttonSpec.action.ordinal());
		
		// This call needs a non-null description; the field starts as "" and readButton only ever
		// stores a read string.
		if (!buttonSpec.contentDescription.isEmpty()) {
			dest.writeInt(1);
			dest.writeString(buttonSpec.contentDescription);
		} else
			dest.writeInt(0);

		if (buttonSpec.icon != null) {
			dest.writeInt(1);
			dest.writeParcelable(((BitmapDrawable) buttonSpec.icon).getBitmap(), flags);
		} else
			dest.writeInt(0);

		if (buttonSpec.text != null && !buttonSpec.text.toString().isEmpty()) {
			dest.writeInt(1);
			dest.writeString(buttonSpec.text.toString());
		} else
			dest.writeInt(0);

		dest.writeInt(buttonSpec.iconResId);
		dest.writeLong(buttonSpec.timeout);
		dest.writeInt(buttonSpec.dismissable ? 1 : 0);
	}

	// Two alerts are equal when their buttons, content, icon and style are equal
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o == null) {
			result = false;
		} else if (o == this) {
			result = true;
		} else if (o instanceof PredefinedAlert) {

			PredefinedAlert n = (PredefinedAlert) o;
			// AlertView.setCurrentAlert uses this: an alert equal to the current one, even a
			// different instance, replaces it with animation turned off.
			if (buttons.equals(n.buttons)
					&& content.equals(n.content)
					&& icon.equals(n.icon)
					&& style.equals(n.style))
				result = true;
		}
		return result;
	}

	/**
	 * Create an empty PredefinedAlert.
	 */
	public PredefinedAlert() {
	}

    /**
     * Set the color scheme of the PredefinedAlert. The color scheme must be a
     * non-custom definition.
     *
     * @param colorDefinition
     */
    public void setColorScheme(AlertAppearance colorDefinition) {
        ensureModifiable();
        
        // CUSTOM is rejected before any style field changes.
        if (colorDefinition == AlertAppearance.CUSTOM) {
            throw new IllegalArgumentException("For custom colors, use the setColors method");
        }

        style.color = colorDefinition;
        
        // Store the style attribute of the color scheme
        style.size = colorDefinition.getAttrRes();
    }

	AlertStyle getStyle() {
		return style;
	}

	Icon getIcon() {
		return icon;
	}

    /**
     * Switch this alert to a single button
     *
	 * @return A SingleButton object that can be used to customize the appearance and
	 * 		   action parameters of the button
     */
	public SingleButton useSingleButton() {
		ensureModifiable();
        // If the alert is already in single mode, the existing button is returned with its
        // settings intact.
        if (this.buttons.mode != ButtonSet.ButtonMode.SINGLE) {
			this.buttons.single = new PredefinedAlert.SingleButton();
			this.buttons.dual = null;
			this.buttons.mode = ButtonSet.ButtonMode.SINGLE;
        }
		return this.buttons.single;
	}
	
    ButtonSet getButtons() {
		return buttons;
	}
	
	private void validateAll() {
		content.validate();
		buttons.validate();
	}

	@Override
	protected View buildView(Context context, ViewGroup parent) {
		// This class never reaches the base realizeView, because its own override builds the
		// layout directly.
		throw new UnsupportedOperationException("This method should never have been called");
	}
	
	@Override
	protected View realizeView(Context context, ViewGroup parent, AlertButtonBinder router, int[] styleIds) {
		// Validation runs before markRealized, so a failure here leaves the alert in CREATED state
		// and still modifiable.
		validateAll();
		markRealized();

        // Perform validation if we're a debug build
        boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
        	validateAll();
        }

        // Create layout and return
        view = new AlertContentLayout(context, this, router, styleIds);
        // The layout is kept so getHost can return it; AlertView calls getHost right after this
        // and passes the result to showView as the fade controller.
        return view;
	}
	
	@Override
	protected FadeListener getHost() {
		return view;
	}
}
