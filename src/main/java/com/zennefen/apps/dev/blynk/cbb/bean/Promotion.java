/*
 * Holds one promotion as public fields that callers fill and read directly. Most fields are
 * strings, plus integer video placement values and a subcategory count. The static TitleComparator
 * orders promotions by title, so lists of them can be passed to Collections.sort or List.sort.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

import java.util.Comparator;

public class Promotion
{
	public String id;
	public String remarks;
	public String dateCreated;
	public String createdBy;
	public String endOn;
	public String company;
	public String campaign;
	public String actionName;
	public String title;
	public String fullDescription;
    public String action;
    public String product;
    public String createdOn;
    public String action1;
    public String id1;
    public String linkUrl;
    public String description;
    public String companyId;
    public String app;
    public String associatedStore;
    public String actionSummary;
    public String startOn;
    public String brand;
    public String offerImage;
    public String fullOfferImage;
    public String bannerLabel;
    public String videoFile;
    public String backgroundImage;
    public String videoLink;
    public String audioFile;
    public String htmlContent;
    public String linkType;    //type for link
    public String imageUrl;
    public String backgroundImageUrl;
    public String imageToDisplayURL;
    public String audioFileUrl;
    public String fullOfferImageUrl;
    public String message;
    public String imageToDisplay;
    public String componentName;
    public String componentLicenseId;
    public String category;
    public String type;

    public String url;
    public String email;

    public String extraData;
    /**
     * Video position and size are plain ints and stay 0 when never assigned.
     */
    public int videoSizeX;
    public int videoSizeY;
    public int videoPosX;
    public int videoPosY;
    public String youtubeVideoURL;

    public int actionSubcategoriesCount;

    /**
     * A single shared comparator with no state: it reads only the two titles, so one instance can
     * serve every sort. Ordering follows String.compareTo, which is case-sensitive by UTF-16 code
     * unit, so "Zoo" sorts before "apple" because 'Z' is 90 and 'a' is 97.
     */
    public static Comparator<Promotion> TitleComparator = new Comparator<Promotion>() {

	    @Override
	    public int compare(Promotion promo1, Promotion promo2) {

	      // A null title on either promotion makes compare throw NullPointerException, which
	      // aborts the whole sort, so every title must be set before sorting.
	      String title1 = promo1.title;
	      String title2 = promo2.title;

	      //ascending order
	      return title1.compareTo(title2);
	    }
	};
}
