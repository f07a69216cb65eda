/*
 * Holds one beacon record as plain public fields that other code fills in, plus a list of action
 * events, each carrying a trigger type derived from its event name. The constructor gives every
 * instance an empty event list, so callers can add events without a null check. ActionEvent's
 * setter turns an event name into TYPE_NEAR or TYPE_WITHIN by looking for a fixed phrase.
 */
package com.zennefen.apps.dev.blynk.cbb.beacon;

import java.util.ArrayList;

public class BeaconData {
	private static final String TAG = BeaconData.class.getName();

	public static class ActionEvent {
		public static final int TYPE_WITHIN = 1;
		public static final int TYPE_NEAR = 3;
		private static final String STRING_WITHIN = "Stays within";
		private static final String STRING_NEAR = "Distance";

		public void setActionEventName(String actionEventName) {
			// "Distance" is tested first, so a name containing both phrases becomes TYPE_NEAR. A
			// name with neither phrase leaves actionEventType unchanged, which is 0 on a new
			// object. A null name throws NullPointerException.
			if(actionEventName.contains(STRING_NEAR))
			{
				this.actionEventType = TYPE_NEAR;
			}
			else if(actionEventName.contains(STRING_WITHIN)) 
				this.actionEventType = TYPE_WITHIN;
		}
		private String actionEventName;
		/**
		 * Holds one of the TYPE_ constants once setActionEventName has matched a phrase, otherwise
		 * its previous value.
		 */
		public int actionEventType;
		public float actionMinutes;
		public int actionDistance;
	}
	public String action;
	public String action1;
	public int actionSubCategoriesCount;
	public String iBeacon;
	public ArrayList<ActionEvent> actionEvents;
	public String category;
	public String createdBy;
	public String createdBy1;
	public String dateCreated;
	public String dateCreated1;
	public String email;
	public String id;
	public String id1;
	public String message;
	public String product;
	public String UUID;
	public int major;
	public int minor;
	public String url;
	public String actionSummary;
	public String actionName;
	public String eventName;
	public String htmlContent;
	public String company;
	public String app;
	public String campaign;
	public String imageToDisplay;
	public String imageToDisplayUrl;
	public String linkUrl;
	public String linkType;
	public String youtubeVideoUrl;
	public String audioFile;
	public String audioFileUrl;
	public String videoFile;
	public String videoLink;
	public String backgroundImage;
	public String backgroundImageUrl;
	public int videoPosX;
	public int videoPosY;
	public int videoSizeX;
	public int videoSizeY;
	public String fullDescription;
	public String validityStartDate;
	public String validityEndDate;
	public String remarks;
	public String companyId;

	public BeaconData() {
		// Created here so that actionEvents is never null on a freshly built instance.
		this.actionEvents = new ArrayList<ActionEvent>();
	}
}
