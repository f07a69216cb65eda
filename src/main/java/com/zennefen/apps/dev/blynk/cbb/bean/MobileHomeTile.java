/*
 * Plain data holder for one tile on the mobile home screen: its grid row and column, size, label,
 * image, tap action, and the link, category, product, video, audio or HTML content tied to it. It
 * has no logic.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class MobileHomeTile {
	public String id1;
	public String componentLicenseID;
	public String actionType;
	public String fullDescription;
	public String actionName;
	public String image;
	public String imageToDisplay;
	public String audioFile;
	public String remarks;
	public String createdBy;
	public String updatedOn;
	public boolean isActive;
	public String htmlContent;
	public String linkCategoryId;
	public String linkURL;
	/**
	 * Int and boolean fields read as 0 or false when never set, so an unset tile sits at row 0,
	 * column 0 and does not scroll.
	 */
	public int scrollingSpeed;
	public int rowNumber;
	public int columnNumber;
	public String category;
	public String action;
	public boolean isScrolling;
	public String slidingImage;
	public int videoPosY;
	public int videoPosX;
	public String componentName;
	public String linkType;
	public String videolink;
	public String email;
	public String company;
	public String companyId;
	public String label;
	public String message;
	public String url;
	public String imageUrl;
	public int videoSizeX;
	public int videoSizeY;
	public String product;
	public String videoFile;
	public String youtubeVideoURL;
	public String audioFileURL;
	public String imageToDisplayURL;
	public String slidingImageUrl;
	public String tapAction;
	public String backgroundImageURL;
	public String updatedBy;
	public boolean displayLabel;
	public int imageWidth;
	public int imageHeight;
}
