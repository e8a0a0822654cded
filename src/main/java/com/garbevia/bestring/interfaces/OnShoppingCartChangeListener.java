package com.garbevia.bestring.interfaces;

/**
 * Told when the shopping cart contents change.
 */
public interface OnShoppingCartChangeListener {
	void onShoppingCartChange();
}
