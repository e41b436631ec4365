package com.zalleria.tasks;

import android.net.Uri;

import com.zalleria.ui.utils.BaseProximityInterface;

public class UploadGIFTask extends UploadImageTask {

	public UploadGIFTask(BaseProximityInterface activity, Uri imageUri, ImageUploadedCallback uploadedCallback,
			int quality) {
		super(activity, imageUri, uploadedCallback, quality);
	}

	public UploadGIFTask(BaseProximityInterface activity, Uri[] imageUris, ImageUploadedCallback uploadedCallback,
			int quality) {
		super(activity, imageUris, uploadedCallback, quality);
	}

	/**
	 * The parent token gets a ".gif" suffix.
	 */
	@Override
	protected String generateMediaToken() {
		return super.generateMediaToken() + ".gif";
	}

}
