/*
 * Holds a ContactType and its display text. It has no setters, and ContactAdapter reads one of
 * these for each row.
 */
package de.solvetra.verkehrsrecht;

/**
 * One row of the contact page: the kind of entry and its text.
 */
public class ContactViewItem
{
	private ContactType type;
	private String content;
	
	public ContactViewItem(ContactType type, String content)
	{
		this.type = type;
		this.content = content;
	}
	
	public ContactType getType()
	{
		return type;
	}
	
	public String getContent()
	{
		return content;
	}
}
