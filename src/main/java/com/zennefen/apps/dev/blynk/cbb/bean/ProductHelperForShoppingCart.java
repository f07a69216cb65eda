/*
 * Pairs one product with an integer quantity in public fields; the quantity starts at 0.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class ProductHelperForShoppingCart
{
	public Product product;
	public int quantity;

	public ProductHelperForShoppingCart(){}
}
