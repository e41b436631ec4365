/*
 * Holds one gallery image's thumbnail path and its path on storage.
 */
package com.zalleria.ui.imagepicker;

public class GalleryItem {

	public String thumbPath;
	public String sdcardPath;
	
}
