/*
 * Groups one product with its attribute, dynamic-attribute, value-matrix and image lists. All
 * fields are public and are set directly; each starts null after the empty constructor.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.List;

public class ProductDetail
{
	/**
	 * Product
	 */
	public Product product;
	public List<Attributes> attributes;
	public List<DynamicAttribute> dynamicAttributes;
	public List<AttributeValueMatrix> attributeValueMatrixs;
	public List<ImageDetail> images;
	public List<AttributeValueMatrixImage> attributeValueMatrixImages;
	
	public ProductDetail(){}
}
