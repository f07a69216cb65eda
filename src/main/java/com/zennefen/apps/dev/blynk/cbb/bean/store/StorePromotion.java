/*
 * Holds a promotion tied to a store as public fields that mirror most of Promotion. It is a
 * separate class with no comparator, so lists of it have no ready-made sort order.
 */
package com.zennefen.apps.dev.blynk.cbb.bean.store;

public class StorePromotion
{
	public String id;
	public String id1;
	public String remarks;
	public String dateCreated;
	public String createdBy;
	public String endOn;
	public String associatedStore;
	public String actionName;
	public String title;
	public String fullDescription;
    public String action;
    public String product;
    public String createdOn;
    public String action1;
    public String url;
    public String description;
    public String companyId;
    public String app;
    public String company;
    public String campaign;
    public String actionSummary;
    public String startOn;
    public String brand;
    public String offerImage;
    public String videoFile;
    public String backgroundImage;
    public String videoLink;
    public String audioFile;
    public String htmlContent;
    public String linkType;    //type for link
    public String imageUrl;
    public String backgroundImageUrl;
    public String imageToDisplayUrl;
    public String audioFileUrl;
    public String message;
    public String imageToDisplay;
    public String email;
    public String componentName;
    public String componentLicenseId;
    public String linkURL;
    
    /**
     * Video placement values default to 0 when not assigned.
     */
    public int videoSizeX;
    public int videoSizeY;
    public int videoPosX;
    public int videoPosY;
    public String youtubeVideoURL;   
}
