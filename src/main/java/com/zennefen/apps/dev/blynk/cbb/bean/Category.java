/*
 * Plain data holder for one catalogue category, with its parent category id, product and
 * subcategory counts, and menu display flags.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class Category {
	public String id;
	public String name;
	public String description;
	public String imageUrl;
	public String thumbnailImage;
	public String catalogId;
	public int productsCount;
	public int subCategoriesCount;
	public String parentCategoryId;
	public boolean inNavigationMenu;
	public boolean isActive;
	public String updatedBy;
	public String updatedOn;
	public boolean groupByBrandInMenu;
}
