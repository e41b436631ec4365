/*
 * Gson model that holds the text mapped from a JSON object's "$" key.
 */
package com.zalleria.dal;

import com.google.gson.annotations.SerializedName;

public class BodyObj {
	
	@SerializedName("$")
	public String body;
	
	
	@Override
	public String toString() {
		return "BodyObj {" +
				"body='" + body + '\'' +
			"}";
	}
	
}
