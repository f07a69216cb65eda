/*
 * Holds one image of a product variant, sortable by its sequence.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class AttributeValueMatrixImage implements Comparable<AttributeValueMatrixImage> {
	public String id;
	public String parentId;
	public String label;
	public String sequence;
	public String smallUrl;
	public String thumbnailUrl;
	public String excluded;
	public String largeUrl;
	public String useSameImageForAll;

	/**
	 * sequence is a String, so ordering is by text: "10" sorts before "9". Both sequences must be
	 * non-null.
	 */
	@Override
	public int compareTo(AttributeValueMatrixImage another) {
		return sequence.compareTo(another.sequence);
	}
}
