/*
 * Describes a store category with its name, icon, owning company and creator, all as strings.
 */
package com.zennefen.apps.dev.blynk.cbb.bean.store;

public class Category
{
	public String categoryName;
	public String createdBy;
	public String companyId;
	public String dateCreated;
	public String categoryIcon;
	public String categoryIconURL;

	public String id;
}
