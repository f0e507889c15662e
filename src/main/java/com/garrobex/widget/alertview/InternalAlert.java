package com.garrobex.widget.alertview;

/**
 * Base class for Alert implementations that carry a message.
 */
/* package */abstract class InternalAlert extends Alert {

	/**
	 * Rejects null and zero-length text; whitespace-only text passes.
	 */
	static void validateText(CharSequence text) {
		if (text == null)
			throw new IllegalArgumentException("Cannot set null string");
		if (text.length() == 0)
			throw new IllegalArgumentException("Cannot set an empty string");
	}

	// Message content of the alert
	static class Content {
		CharSequence text;
		boolean flagged;
		int textResId = 0;

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else if (o == this) {
				result = true;
			} else if (o instanceof Content) {
				Content c = (Content) o;
				// A null text on this side matches only a null text on the other.
				if ((text != null ? text.equals(c.text) : c.text == null) && textResId == c.textResId && flagged == c.flagged)
					result = true;
			}
			return result;
		}
		
		void validate() {
			// A message counts as set when either the text or a nonzero resource id is present.
			if (text == null && textResId == 0)
				throw new IllegalStateException("Alert has no message set");
		}
	}

	final Content content = new Content();

	/**
	 * Set the message text of this alert
	 * 
	 * @param text
	 */
	public void setMessage(CharSequence text) {
		ensureModifiable();
		
		validateText(text);
		content.text = text;
		// Setting text clears any resource id, so only one of the two is ever set by this method.
		content.textResId = 0;
	}

	Content getContent() {
		return content;
	}

}
