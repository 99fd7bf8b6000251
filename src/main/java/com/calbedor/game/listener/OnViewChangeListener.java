/*
 * Callback that reports a view change to its implementer as an int.
 */
package com.calbedor.game.listener;

public interface OnViewChangeListener {
	void onViewChange(int view);
}
