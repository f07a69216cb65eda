/*
 * Records one chosen attribute name and value for a product, plus a dynamic attribute id, all as
 * strings.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class SelectedProductAttributes
{
	public String producttId;
	public String attributeName;
	public String attributeValue;
	public String dynamicAttributeId;
	
	public SelectedProductAttributes(){}
}
