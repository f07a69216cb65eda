/*
 * Describes one floor of an outlet, with an int sequence for ordering and a map image URL.
 */
package com.zennefen.apps.dev.blynk.cbb.bean.store;

public class Floor
{
	public String id;
    public String outletId;
    public int sequence;
    public String mapImageUrl;
    public String companyId;
    public String code;
    
    public String name;
    public String title;
    public String description;
}
