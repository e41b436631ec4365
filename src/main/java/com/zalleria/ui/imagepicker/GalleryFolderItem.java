/*
 * One grid entry: bucket name, image count, thumbnail path and directory path.
 */
package com.zalleria.ui.imagepicker;

public class GalleryFolderItem {

	public String folderName;
	public int childrenCount;
	public String thumbPath;
	public String sdcardPath;
	
}
