/*
 * Mutable holder pairing an integer width with an integer height.
 */
package com.cyvivik.feedget.imageloader;

class KTImageSize {
	int width;
	int height;

	public KTImageSize(int w, int h) {
		width = w;
		height = h;
	}
}
