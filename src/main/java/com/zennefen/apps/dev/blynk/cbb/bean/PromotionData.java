/*
 * Carries a promotion's display and link values as public fields, with string URLs and integer
 * video placement.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class PromotionData
{
	public String componentLicenseId;
	public String componentName;
	public String action;
	public String actionName;
	public String linkType;
	public String linkURL;
	public String product;
	public String email;
	public String url;
	public String htmlContent;
	public String fullDescription;
	public String audioFileUrl;
	public String backgroundImageUrl;
	public String message;
	public String imageToDisplayUrl;
	public String id;
	public String lastViewDate;
	
	/**
	 * The four video placement values are set to 0 explicitly, which matches Java's default for
	 * int fields.
	 */
	public int videoXPos = 0;
	public int videoYPos = 0;
	public int videoXSize = 0;
	public int videoYSize = 0;
	public String videoLink;
	public String youTubeVideoURL;
}
