package net.sourceforge.zbar;

// Stand-in for ZBar's image: a frame of the given size and format; only "Y800" (one grey byte a pixel,
// or the luminance plane that starts a camera frame) is read.

public class Image {

	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
