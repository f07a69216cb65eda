/*
 * Holds one user's profile, membership level and points, address, and a set of interest flags, all
 * as public fields.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class User
{
	public String id;
	public String password;
	public String memberId;
	public String email;
	public String firstName;
	public String lastName;
	public String gender;
	public String birthday;
	public String mobile;
	public String nric;
	public String companyName;
	public String telephone;
	public String fax;
	public String externalId;
	public boolean membershipConfirmed;
	public boolean isEpitudeMember;
	/**
	 * Level and points are ints and stay 0 unless assigned.
	 */
	public int memberLevel;
	public int pointsRequired;
	public String levelIconUrl;
    public int points;
    public String photoUrl;
    public String address1;
    public String address2;
    public String postCode;
    public String city;
    public String state;
    public String country;
    
    public boolean isActive;
    public String companyId;
    
    /**
     * One boolean per interest topic; each defaults to false when a User is created with the empty
     * constructor.
     */
    public boolean bTech;
    public boolean bGadget;
    public boolean bLifeHack;
    public boolean bHealth;
    public boolean bParent;
    public boolean bTravel;
    public boolean bFashion;
    public boolean bFood;
    public boolean bEntertainment;
    public boolean bArt;
   

    public User(){}
	
}
