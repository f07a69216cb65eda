/*
 * Describes a store location with coordinates, contact details and a floor count. StoreComparator
 * sorts stores by the precomputed tempDistance value.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.Comparator;

public class Store
{
	public String id;
	public String name;
	public String companyId;
	public double latitude;
	public double longitude;
	public Double tempDistance;
	public String imageUrl;
	public String address1;
	public String address2;
	public String phone;
	public String fax;
	public int floorCount;
	
    /**
     * Sorts ascending by tempDistance using Double.compareTo; for example, 1.5 comes before 2.0.
     * The distance must be filled in on every store before sorting, because a null tempDistance
     * throws NullPointerException. Double.compareTo places NaN after all other values.
     */
    public static Comparator<Store> StoreComparator
    = new Comparator<Store>() {

		@Override
		public int compare(Store s1, Store s2) {

        	Double distance1 = s1.tempDistance;
        	Double distance2 = s2.tempDistance;

        	return distance1.compareTo(distance2);
	  }
    };
}
