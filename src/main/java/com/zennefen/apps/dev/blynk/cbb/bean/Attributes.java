/*
 * Holds one product attribute value and orders attributes by sequence.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.Comparator;

public class Attributes {
	public String attributeId;
	public String attributeName;
	public String valueLabel;
	public boolean displayImage;
	public String imageUrl;
	public String attributeStyle;
	public boolean isDynamic;
	public String attributeGroup;
	public int sequence;

	/**
	 * Inner, non-static class, so it is created through an instance, as in attrs.new
	 * AttributesComparator(); it sorts by sequence, smallest first.
	 */
	public class AttributesComparator implements Comparator<Attributes> {
		@Override
		public int compare(Attributes lhs, Attributes rhs) {
			Integer l = lhs.sequence;
			Integer r = rhs.sequence;
			return l.compareTo(r);
		}
	}
}
