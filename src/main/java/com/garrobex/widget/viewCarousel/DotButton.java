package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.widget.ImageButton;

/**
 * A dot button in the carousel widget. It just holds an index.
 */

class DotButton extends ImageButton {

    int index;

    public DotButton(Context context) {
        super(context);
        // Stays -1 until the overlay assigns the dot's creation order through setIndex.
        index = -1;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public int getIndex() {
    	return this.index;
    }

}
