/*
 * Passes each constructor argument unchanged to UploadImageTask and changes only the media token,
 * appending ".gif" to the parent's token, so "t1" becomes "t1.gif".
 */
package com.zalleria.tasks;

import android.net.Uri;

import com.zalleria.ui.utils.BaseProximityInterface;

public class UploadGIFTask extends UploadImageTask {

	public UploadGIFTask(BaseProximityInterface activity, Uri imageUri, ImageUploadedCallback uploadedCallback,
			int compressorType) {
		super(activity, imageUri, uploadedCallback, compressorType);
	}

	public UploadGIFTask(BaseProximityInterface activity, Uri[] imageUris, ImageUploadedCallback uploadedCallback,
			int compressorType) {
		super(activity, imageUris, uploadedCallback, compressorType);
	}

	@Override
	protected String generateMediaToken() {
		return super.generateMediaToken() + ".gif";
	}

}
