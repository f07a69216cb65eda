/*
 * Holds one product image, sortable by sequence.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class ImageDetail implements Comparable<ImageDetail> {

	public String id;
	public Integer sequence;
	public String label;
	public String productId;
	public boolean excluded;
	public String smallUrl;
	public String thumbnailUrl;
	public String largeUrl;

	/**
	 * Compares the boxed Integer sequences numerically, so both must be non-null.
	 */
	@Override
	public int compareTo(ImageDetail another) {
		return this.sequence.compareTo(another.sequence);
	}
}
