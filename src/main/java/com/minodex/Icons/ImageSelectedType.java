/*
 * The selection states passed to IconsImageView.setSelectedImage.
 */
package com.minodex.Icons;

public enum ImageSelectedType {
	GIVE, SHOW,NONE
}
