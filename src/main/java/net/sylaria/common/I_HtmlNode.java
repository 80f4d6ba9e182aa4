package net.sylaria.common;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Interface of node object
 */
public interface I_HtmlNode 
{
	public String getTagName();//the tag name of node object
	public String getAttribute(String attrName);//get the attribe value
	public Iterator getAttributeNames();//get all attribe name iterator
	public int getStartPos();
	public int getEndPos();
	public int length();
	/**
	 * indent sets the indentation of the produced markup; per the comments, the outer form
	 * includes the node's own text and the inner form does not.
	 */
	public String getOuterHTML(int indent);//get the html including the node text
	public String getInnerHTML();//get the html only inner the node
	public ArrayList getChildren();
}
