package com.ixvevo.android.discover.content;

/**
 * Notifies an element when it starts or stops being responsible for immediate display.
 */
public interface OnImmediateScreenChangeListener {
	/**
	 * Called when the element is responsible for entering onto the screen immediately. 
	 */
	void onImmediateScreenEnter();
	/**
	 * Called when the element is no longer responsible for being 
	 * shown on the screen.
	 */
	void onImmediateScreenExit();
}
