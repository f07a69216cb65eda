/*
 * Holds one subcategory as public fields: links to its parent category and catalog, media and link
 * settings, display flags, and counts of child products and subcategories.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class SubCategory
{
	public String id;
	public String id1;
	public String remarks;
	public String dateCreated;
	public String name;
	public String description;
	public String parentCategory;
	public String createdBy;
    public String updatedBy;
    public String updatedOn;
    public String product;
    public String createdOn;
    public String action;
    public String catalog;
    public int sequence;
    public String app;
    public String extraData;
    public String linkType;
    public String linkUrl;
    public String image;
    public String thumbnail;
    public String tapAction;
    public String message;

    public String parentCategoryId;
    public String catalogId;
    public String backgroundImage;
    public String videoFile;
    public String videolink;
    public String audioFile;
    public String htmlContent;
    public String fullDescription;
    public String imageToDisplay;
    public String actionType;

    public String imageUrl;
    public String backgroundImageUrl;
    public String audioFileUrl;
    public String imageToDisplayUrl;
    public String componentName;
    public String componentLicenseId;
    public String youtubeVideoUrl;

    public String url;

    /**
     * The product and subcategory counts are plain ints and stay 0 unless set.
     */
    public int productsCount;
    public int subCategoriesCount;
    
    public String email;
    
    /**
     * Video placement values in the same int form as Promotion, defaulting to 0.
     */
    public int videoSizeX;
    public int videoSizeY;
    public int videoPosX;
    public int videoPosY;
    
    /**
     * These booleans default to false, so a subcategory counts as inactive and out of the
     * navigation menu unless set.
     */
    public boolean isActive;
    public String thumbnailImage;
    public String actionName;
    public boolean groupByBrandInMenu;
    public boolean inNavigationMenu;
}
