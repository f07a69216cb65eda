/*
 * Describes a store by name, category, company and floor reference. Unlike the Store in the bean
 * package, it has no coordinates and no comparator.
 */
package com.zennefen.apps.dev.blynk.cbb.bean.store;

public class Store
{
    public String id;
    public String storeName;
    public String category;
    public String company;
    public String companyId;
    public String floor;
    public String storeImage;
    public String storeImageUrl;
    public String locationDescription;
    public String description;
    
}
