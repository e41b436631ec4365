/*
 * Callback that receives the new search text each time it changes.
 */
package com.zalleria.ui;

public interface Searchable {
	public void onSearchTextChanged(String newText);
}
