package com.garrobex.widget.alertview;

/**
 * A view that applies the enter/exit fade of its alert itself instead of having its alpha
 * animated by {@link AlertView}.
 */
public interface FadeListener {

	/**
	 * Progress of the fade, 0 (hidden) to 1 (shown).
	 */
	class FadeState {
		private float progress;

		void setProgress(float progress) {
			this.progress = progress;
		}

		public float getProgress() {
			return progress;
		}
	}

	void applyFade(FadeState state);
}
