package com.jj.twbus.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class CustomButtom extends ImageButton {
	public CustomButtom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Dims the image with a translucent grey DST_IN filter while pressed and clears it on
	 * ACTION_UP or ACTION_CANCEL. Passing the event to super keeps click handling.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.DST_IN);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.setColorFilter(null);
			break;
		}		
		return super.onTouchEvent( event );
	}
}
