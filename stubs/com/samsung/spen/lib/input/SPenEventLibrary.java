/*
 * Stand-in for the Samsung S Pen SDK's event library (com.samsung.spen.lib.input). It hands a
 * view's touches to the listener by tool type (finger, stylus, eraser) and reports the stylus side
 * button going down and up; the detachment listener is kept.
 */
package com.samsung.spen.lib.input;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class SPenEventLibrary {

	private SPenDetachmentListener detachmentListener;

	public void registerSPenDetachmentListener(Context context, SPenDetachmentListener listener) {
		// Never called here; the SDK calls it on pen detach and attach.
		detachmentListener = listener;
	}

	public void setSPenTouchListener(View view, final SPenTouchListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			private boolean buttonDown;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean pressed = (event.getButtonState()
						& (MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_SECONDARY)) != 0;
				if (pressed != buttonDown) {
					buttonDown = pressed;
					if (pressed) {
						listener.onTouchButtonDown(v, event);
					} else {
						listener.onTouchButtonUp(v, event);
					}
				}
				switch (event.getToolType(0)) {
				case MotionEvent.TOOL_TYPE_STYLUS:
					return listener.onTouchPen(v, event);
				case MotionEvent.TOOL_TYPE_ERASER:
					return listener.onTouchPenEraser(v, event);
				default:
					return listener.onTouchFinger(v, event);
				}
			}
		});
	}
}
