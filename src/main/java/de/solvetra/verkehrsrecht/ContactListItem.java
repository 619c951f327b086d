/*
 * Holds one contact's name, title, coordinates, postcode, image URL, link and distance as plain
 * get/set fields. ContactActivity builds one from parsed JSON for its header and map intent. A
 * distance of -1, set by the full constructor, marks the distance as unknown. toString shows that
 * case as "GPS" and otherwise shows the distance in kilometres. isValid checks only the link.
 */
package de.solvetra.verkehrsrecht;

public class ContactListItem
{
	private String contactName;
	private String contactTitle;
	private double contactLat;
	private double contactLng;
	private String contactPlz;
	private String contactImage;
	private double contactDistance;
	private String contactLink;
	
	/**
	 * Leaves distance at the Java default 0.0, so toString gives "0.0 km" rather than "GPS" until
	 * a distance is set.
	 */
	public ContactListItem()
	{
		contactLink = null;
	}
	
	public ContactListItem(String cName, String cTitle, double cLat, double cLong, String cPlz, String cImage, String cLink)
	{
		this.contactName = cName;
		this.contactTitle = cTitle;
		this.contactLat = cLat;
		this.contactLng = cLong;
		this.contactPlz = cPlz;
		this.contactImage = cImage;
		this.contactLink = cLink;
		this.contactDistance = -1;
	}
	
	public String toString()
	{
		// Formats with the default locale and one decimal: 3.456 becomes "3.5 km", or "3,5 km"
		// under a German locale. Any negative value gives "GPS".
		return getContactDistance() >= 0 ? String.format("%.1f km", getContactDistance()) : "GPS";
	}
	
	public String getContactName()
	{
		return contactName;
	}

	public void setContactName(String aName)
	{
		this.contactName = aName;
	}

	public String getContactTitle()
	{
		return contactTitle;
	}

	public void setContactTitle(String aTitle)
	{
		this.contactTitle = aTitle;
	}

	public double getContactLat() {
		return contactLat;
	}

	public void setContactLat(double contactLatitude) {
		this.contactLat = contactLatitude;
	}

	public double getContactLng() {
		return contactLng;
	}

	public void setContactLng(double contactLong) {
		this.contactLng = contactLong;
	}
	
	public String getContactPlz()
	{
		return contactPlz;
	}

	public void setContactPlz(String contactPlz)
	{
		this.contactPlz = contactPlz;
	}

	public String getContactImage() {
		return contactImage;
	}

	public void setContactImage(String contactImage) {
		this.contactImage = contactImage;
	}

	public String getContactLink()
	{
		return contactLink;
	}

	public void setContactLink(String contactLink)
	{
		this.contactLink = contactLink;
	}

	public double getContactDistance() {
		return contactDistance;
	}

	public void setContactDistance(double contactDistance) {
		this.contactDistance = contactDistance;
	}
	
	public boolean isValid()
	{
		// A link holding only spaces, such as "  ", trims to length 0 and counts as invalid.
		return contactLink != null && contactLink.trim().length() > 0;
	}
}
