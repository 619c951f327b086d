/*
 * Pairs a header string with a text string, each of which can be read and replaced through getters
 * and setters with no checks.
 */
package de.solvetra.verkehrsrecht;

public class ContentItem{
	
	String appheader;
	String apptext;
	
	public ContentItem(String aHeader, String aText)
	{
		super();
		this.appheader = aHeader;
		this.apptext = aText;
	}
	
	public String getAppheader()
	{
		return appheader;
	}
	public void setAppheader(String aAppheader)
	{
		this.appheader = aAppheader;
	}
	public String getApptext()
	{
		return apptext;
	}
	public void setApptext(String aApptext)
	{
		this.apptext = aApptext;
	}

}
