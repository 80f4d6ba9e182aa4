/*
 * Cuts a pagination template into one ordered list of nodes. setContent splits the text it gets
 * into an index block and page content, and splitToken reads each "start/end/text" index line into
 * a token node of type 100. An HTML node for the content between tokens is put before each token,
 * and one for the text after the last token goes at the end. There are no boundary sections, and
 * the content parameter of setContent is not used; the page text comes from indexArea.
 */
package net.gartania.engine.node;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

import net.sylaria.common.I_CustomConstant;

/**
 * <p>Description: 分页解析</p>
 */

public class PaginationHtmlUnit implements I_HtmlUnit
{
  private int    state;
  private int    type;
  /**
   * Created once and only appended to, so a second setContent call adds to the earlier nodes.
   */
  private ArrayList tokens = new ArrayList();
  private String unitName = null;
  
  public PaginationHtmlUnit()
  {
  }
  
  public void setContent(String content,String indexArea,int state) throws Exception
  {
  	this.state = state;
  	String pageContent = null,pageIndex = null;
  	int pos = -1;
    // indexArea holds the index lines, then a blank CRLF line, then the page text; the first
    // "\r\n\r\n" divides them. Without it there are no index lines and no tokens.
    if(state != 0 && indexArea != null)
    {
    	pos = indexArea.indexOf("\r\n\r\n");
    	if(pos != -1)
    	{
    		pageIndex = indexArea.substring(0,pos);
    		// pos + 4 skips the separator itself.
    		pageContent = indexArea.substring(pos + 4);
    		splitToken(pageContent,pageIndex);
    	}else;
    }else;
  }
  
  public void  setUnitName(String unitName)
  {
    this.unitName = unitName;
  }
  
  public String getUnitName()
  {
    return unitName;
  }
  
  public int getState()
  {
    return state;
  }
  
  public ArrayList getToken()
  {
    return tokens;
  }
  
  
  public void  setType(int type)
  {
  	this.type = type;
  }
  
  public int getType()
  {
  	return type;
  }
  
  /**
   * Each index line needs two base-10 integers and a text, separated by '/'; otherwise parseInt
   * throws or parts[2] is out of range.
   */
  private void splitToken(String content,String indexArea) throws Exception
  {
    StringReader  sr = new StringReader(indexArea);
	  BufferedReader br = new BufferedReader(sr);
	  String  readLine = null;
	  String[] parts     = null;
	  int     segmentStart = -1;
	  NodeUnit  gapNode = null,tokenNode = null,previousNode = null;
	
	  int startPos = 0,endPos = 0,prePos = 0;
	  
	  while((readLine = br.readLine()) != null)
	  {
	      gapNode = null;
	      tokenNode = null;
	      // The limit of 3 keeps any '/' inside the token text.
	      parts = readLine.split("/",3);
	      startPos = Integer.parseInt(parts[0],10);
	      endPos = Integer.parseInt(parts[1],10);
	  
	      tokenNode = new NodeUnit();
	      tokenNode.setStartPos(startPos);
	      tokenNode.setType(100);
	      tokenNode.setEndPos(endPos);
  	    tokenNode.setValue(parts[2]);
	  
        if(previousNode != null)
    	  {
  	      // Here the previous end is taken as exclusive: tokens 5..9 and 15..20 give a gap 9..14
  	      // holding content.substring(9, 15), while a start at or before 9 gives no gap.
  	      prePos = previousNode.getEndPos();
  	      
  	      if(prePos < startPos)
  	      {
  	        gapNode = new NodeUnit();
  	        gapNode.setStartPos(prePos);
  	        gapNode.setType(I_CustomConstant.CUSTOM_TYPE_HTML);
  	        gapNode.setEndPos(startPos - 1);
  	        gapNode.setValue(content.substring(prePos,startPos));
  	        tokens.add(gapNode);
  	      }else;
  	      segmentStart =  previousNode.getEndPos() + 1;
    	  }else
    	  {
    	  	if(startPos > 0)
  	      {
  	        gapNode = new NodeUnit();
  	        gapNode.setStartPos(0);
  	        gapNode.setType(I_CustomConstant.CUSTOM_TYPE_HTML);
  	        gapNode.setEndPos(startPos - 1);
  	        gapNode.setValue(content.substring(0,startPos));
  	        tokens.add(gapNode);
  	      }else;
    	  }
  	    tokens.add(tokenNode);
  	    previousNode = tokenNode;
	  }
	  sr.close();
	  
		  // After the last token, the rest of content from its end becomes a final HTML node,
		  // added even when that rest is empty.
		  if(previousNode != null)
      {
    	   prePos =  previousNode.getEndPos();
    	   startPos = content.length();
        if(startPos >= startPos)
        {
    		  gapNode = new NodeUnit();
          gapNode.setStartPos(prePos);
  	      gapNode.setEndPos(startPos);
  	      gapNode.setType(I_CustomConstant.CUSTOM_TYPE_HTML);
  	      gapNode.setValue(content.substring(prePos,startPos));
  	      tokens.add(gapNode);
  	    }else;
  	  }else;
  }
  
  /**
   * Reads a local text file in chunks of up to 8196 characters, parses it with state 1, and prints
   * the nodes back in order, wrapping non-HTML values in <% %>.
   */
  private static void testParse() throws Exception
  {
  	 StringBuffer buf = new StringBuffer();
  	 int len = 0;
  	 char[] chars = new char[8196];
  	 PaginationHtmlUnit unit = new PaginationHtmlUnit();
  	 FileReader reader = new FileReader("d:\\1.txt");
  	 String sources = null;
  	 while((len = reader.read(chars)) != -1)
  	 {
  	 	buf.append(chars,0,len);
  	 }
  	 reader.close();
  	 sources = buf.toString();
  	 unit.setContent(null,sources, 1);
  	 ArrayList list = unit.getToken();
  	 for(int i = 0; i < list.size(); i ++)
  	 {
  	 	NodeUnit node = (NodeUnit)list.get(i);
  	 	if(node.getType() == I_CustomConstant.CUSTOM_TYPE_HTML)
  	      System.out.print(node.getValue());
  	 	else
  	 	  System.out.print("<%" +node.getValue() + "%>");
  	 }
  }
  
  public static void main(String[] args) throws Exception
  {
   testParse();
  }
  
  private int id = -1;
  public void setId(int id)
  {
  	this.id = id;
  }
  public int getId()
  {
  	return id;
  }
 
}
