/*
 * Plain data holder for one geofence: a circle given by latitude, longitude and radius, plus the
 * content tied to it, such as a message, link, image, audio, video or HTML. It has no logic.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class GeofenceData {
	public String id;
	public String app;
	public String componentLicenseId;
	public String product;
	public String geofenceName;
	public String campaign;
	public String remarks;
	public double latitude;
	public double longitude;
	public double radiusFromEpicenter;
	public String message;
	public String url;
	public String dateCreated;
	public String createdBy;
	public String id1;
	public String componentName;
	public String actionName;
	public String audioFile;
	/**
	 * Video size and position are int fields, so unset values read as 0.
	 */
	public int videoSizeX;
	public int videoSizeY;
	public String action;
	public String videolink;
	public String email;
	public String company;
	public String companyId;
	public String fullDescription;
	public String actionSummary;
	public int videoPosY;
	public int videoPosX;
	public String createdBy1;
	public String dateCreated1;
	public String imageToDisplay;
	public String videoFile;
	public String youtubeVideoURL;
	public String imageToDisplayUrl;
	public String linkType;
	public String linkUrl;
	public String htmlContent;
	public String backgroundImage;
	public String backgroundImageUrl;
	public String audioFileUrl;
	public int entranceAction;
	/**
	 * The validity window is kept as two strings and is not parsed here.
	 */
	public String validityStart;
	public String validityEnd;
}
