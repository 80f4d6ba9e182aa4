/*
 * Turns a marked-up HTML template into node lists for a repeating data list. setContent passes the
 * content and an index text to splitToken, which reads token positions line by line and cuts the
 * content into HTML gap nodes and token nodes. Boundary lines in the index divide the nodes into a
 * head (firstToken), a repeated body (loopToken) and a tail (lastToken). The loop body's HTML is
 * also rebuilt through SimpleHtmlParser into pureLoopUnit, and split into pureNextUnit pieces when
 * any NEXT token was seen. getType counts NEXT and PAGE tokens as a side effect while splitting.
 */
package net.gartania.engine.node;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

public class DataListHtmlUnit implements I_HtmlUnit
{
  private int    state;
  private int    type;
  private ArrayList  firstToken  = null;
  private ArrayList  loopToken   = null;
  private ArrayList  lastToken   = null;
  private String unitName       = null;
  private String pureLoopUnit    = null;
  private String boundaryString = null;
  private String[] pureNextUnit  = null;
  
  /**
   * Starts at 1 and grows by one for each token whose text starts with NEXT in any case, so a
   * value above 1 means at least one such token was read.
   */
  private int nextCount = 1;
  private int paginationCount = 0;
  /**
   * Matches the whole text F_1(n) with one or two digits n, allowing spaces before and after the
   * opening parenthesis and after the closing one; leading spaces make it fail.
   */
  private static final String FIELD_EXP = "F_1\\s*\\(\\s*[0-9]{1,2}\\)\\s*";
  
  /**
   * With state 0 or no index text nothing is parsed, so the three token lists and pureLoopUnit
   * stay null. setType and setId must be called first, because splitToken reads them to build the
   * parser's message.
   */
  public void setContent(String content,String indexArea,int state) throws Exception
  {
  	this.state = state;
    if(state != 0 && indexArea != null)
    {
      splitToken(content,indexArea);
    }else;
  }
  
  public int getPaginationCount()
  {
  	return paginationCount;
  }
  
  public int getNextCount()
  {
  	return nextCount;
  }
  
  /**
   * Returns an empty string rather than null when no pieces were split or the index is past the
   * end, e.g. index 2 with two pieces.
   */
  public String getPureNextUnit(int index)
  {
  	if(pureNextUnit != null && pureNextUnit.length >= index + 1)
  	  return pureNextUnit[index];
  	else
  	  return "";
  }
  
  public String getPureLoopUnit()
  {
    return pureLoopUnit;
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
  
  public ArrayList getFirstToken()
  {
    return firstToken;
  }
  
  public ArrayList getLoopToken()
  {
    return loopToken;
  }
  
  public ArrayList getLastToken()
  {
    return lastToken;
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
   * Returns the number inside the parentheses, or -1 if the text does not match FIELD_EXP; for
   * "F_1 ( 12 )" the text between ( and ) trims to 12.
   */
  private int getFieldIndex(String content)
  {
  	int index = -1,pos1 = -1,pos2 = -1;
  	if(Pattern.matches(FIELD_EXP,content))
  	{
  		pos1 =  content.indexOf("(");
  		pos2 =  content.indexOf(")");
  		index = Integer.parseInt(content.substring(pos1 + 1,pos2).trim());
  	}else;
  	return index;
  }
  
  /**
   * The first line of indexArea carries the boundary marker after "boundary:"; each later line is
   * either that marker or "start/end/text" with positions into content, and each gap is cut from
   * the previous token's end, so lines are read in position order.
   */
  private void splitToken(String content,String indexArea) throws Exception
  {
    StringReader  sr = new StringReader(indexArea);
	  BufferedReader br = new BufferedReader(sr);
	  StringBuffer buf = new StringBuffer();
	  String  readLine = null;
	  String  boundary = br.readLine();
	  String[] parts     = null;
	  int     segmentStart = -1;
	  int     sequence = 0;
	  NodeUnit  gapNode = null,tokenNode = null,previousNode = null;

	  int startPos = 0,endPos = 0,prePos = 0;
	  
	  if(boundary != null)
	    boundary = boundary.substring(boundary.indexOf("boundary:") + "boundary:".length());
	  while((readLine = br.readLine()) != null)
	  {
	  	 // Each marker line moves to the next section: 0 head, 1 loop body, 2 tail; lines after a
	  	 // third marker are not stored, though they still update previousNode.
	  	 if(readLine.equals(boundary))
	  	 {
	  	   sequence++;
	  	   continue;
	  	 }else;
	    gapNode = null;
	    tokenNode = null;
	    parts = readLine.split("/",3);
	    // The split limit of 3 keeps any '/' inside the token text in parts[2].
	    startPos = Integer.parseInt(parts[0],10);
	    endPos = Integer.parseInt(parts[1],10);
	  
	    tokenNode = new NodeUnit();
	    tokenNode.setStartPos(startPos);
  	  tokenNode.setType(getType(parts[2]));
  	  tokenNode.setEndPos(endPos);
  	  tokenNode.setValue(parts[2]);
  	  if(tokenNode.getType() == I_CustomConstant.CUSTOM_TYPE_FIELD)
  	  {
  	  	int fIndex = getFieldIndex(parts[2]);
  	  	if(fIndex != -1)
  	  	  tokenNode.setIndex(fIndex);
  	  }else;
	  
  	  if(previousNode != null)
  	  {
  	    // A token whose end lies past its start is taken as inclusive, so the gap starts one after
  	    // it. E.g. previous 10..15 and this start 20 give a gap 16..19 holding
  	    // content.substring(16, 20).
  	    if(previousNode.getEndPos()  > previousNode.getStartPos())
  	      prePos = previousNode.getEndPos() + 1;
  	    else
  	      prePos = previousNode.getEndPos();
  	      
  	    if(prePos < startPos)
  	    {
  	      gapNode = new NodeUnit();
  	      gapNode.setStartPos(prePos);
  	      gapNode.setType(I_CustomConstant.CUSTOM_TYPE_HTML);
  	      gapNode.setEndPos(startPos - 1);
  	      gapNode.setValue(content.substring(prePos,startPos));
  	    }else;
  	    // Marks where the loop-body HTML before this token begins, used when appending to buf.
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
  	    }else;
  	  }
  	  previousNode = tokenNode;
  	  if(sequence == 0)
  	  {
  	  	if(firstToken == null)
  	  		firstToken = new ArrayList();
  	  	if(gapNode != null)
  	  	  firstToken.add(gapNode);
  	  	if(tokenNode != null)
  	  	  firstToken.add(tokenNode);
  	  }else
  	  if(sequence == 1)
  	  {
  	    if(loopToken == null)
  	      loopToken = new ArrayList();
  	      if(gapNode != null)
  	      {
  	      	// The HTML just before loopStart belongs to the head, so it goes to firstToken rather
  	      	// than the loop.
  	      	if(parts[2].equalsIgnoreCase("loopStart"))
  	      	{
  	      	  if(firstToken == null)
  	      	    firstToken = new ArrayList();
  	      	  firstToken.add(gapNode);
   	      	}else
  	          loopToken.add(gapNode);
  	      }else;
  	      if(tokenNode != null)
  	      {
  	      	// Loop tokens other than loopStart and loopEnd are stored, and the content from the
  	      	// previous token's end up to them is appended to buf, which collects the loop body's
  	      	// HTML without its tokens.
  	      	if(!parts[2].equalsIgnoreCase("loopEnd")&&
  	      	   !parts[2].equalsIgnoreCase("loopStart"))
  	        {
	            if(segmentStart != -1)
	              buf.append(content.subSequence(segmentStart, tokenNode.getStartPos())).append("");
  	      	  loopToken.add(tokenNode);
  	        }else;
  	        // Only a token equal to next, ignoring case, leaves a generated marker in buf, while
  	        // getType counted any text starting with NEXT; one marker string is reused for every
  	        // next.
  	        if(parts[2].equalsIgnoreCase("next"))
  	        {
  	        	  if(boundaryString == null)
  	        	    boundaryString = net.sylaria.util.StringTools.generateBoundary();
  	        	  buf.append(boundaryString);
  	          }else;
  	          
  	          if(parts[2].equalsIgnoreCase("loopEnd"))
                buf.append(content.subSequence(segmentStart, tokenNode.getStartPos())).append("");
  	      }else;
   	    }else
  	    if(sequence == 2)
  	    {
  	  	if(lastToken == null)
  	  	  lastToken = new ArrayList();
  	  	if(gapNode != null)
  	      lastToken.add(gapNode);
  	  	if(tokenNode != null)
  	      lastToken.add(tokenNode);
  	    }else;
	  }
	  sr.close();
	  // buf stays empty when the loop section held no such tokens; pureLoopUnit then ends as an
	  // empty string.
	  if(buf.length() > 0)
	  {
	  	String joined = buf.toString();
	  	SimpleHtmlParser htmlParser = new SimpleHtmlParser();
	  	ArrayList list = null;
	  	String objMsg = null;
	  	if(this.type == I_CustomConstant.HTML_UNIT_DATALIST)
	  	  objMsg = "数据列表单元[ID:" + this.id +"]";
	  	else
	  	if(this.type == I_CustomConstant.HTML_UNIT_UNFIXED_EDIT)
	  	  objMsg = "不定长数据编辑[ID:" + this.id + "]";
	  	// Markers are stripped before parsing so the parser sees only HTML; pureLoopUnit is
	  	// rebuilt from the nodes' outer HTML, or keeps the unparsed buf, markers included, when
	  	// the parser returns no nodes.
	  	if(boundaryString != null)
	  	  list = htmlParser.getTableHtmlNode(joined.replaceAll(boundaryString,""),objMsg);
	  	else
	  	  list = htmlParser.getTableHtmlNode(joined,objMsg);
	  	if(list.size() > 0)
	  	{
	  	  buf = new StringBuffer();
	  	  for(int i = 0; i < list.size(); i++)
	  	  {
	  	    I_HtmlNode node = (I_HtmlNode)list.get(i);
	  	    buf.append(node.getOuterHTML(0));
	  	  }
        }
	    pureLoopUnit = buf.toString();
	    // The unstripped text is split at the markers into pieces for getPureNextUnit.
	    if(nextCount > 1 && boundaryString != null)
	    {
	      pureNextUnit = htmlParser.getHtmlNotIncludeContent(joined,boundaryString);
	    }else;
	    
	  }
	  
    // Whatever follows the last token up to the end of content becomes a final HTML node in
    // lastToken.
    if(previousNode != null)
    {
    	if(previousNode.getEndPos()  > previousNode.getStartPos())
  	      prePos = previousNode.getEndPos() + 1;
  	     else
  	      prePos = previousNode.getEndPos();
    	
    	startPos = content.length();
    
    	if(prePos  < startPos)
    	{
    		if(lastToken == null)
  	      lastToken = new ArrayList();
    		 
    		gapNode = new NodeUnit();
  	    prePos  = previousNode.getEndPos() + 1;
  	    gapNode.setStartPos(prePos);
  	    gapNode.setType(I_CustomConstant.CUSTOM_TYPE_HTML);
  	    gapNode.setEndPos(startPos);
  	    
  	    gapNode.setValue(content.substring(prePos,startPos));
  	    lastToken.add(gapNode);
  	  }else;
  	}else;
    
    if(pureLoopUnit == null)
      pureLoopUnit = "";
  }
  
  /**
   * Classifies a token by its upper-cased prefix, falling back to 100, and counts NEXT and PAGE
   * tokens; it is called once per token line so the counts match the tokens read.
   */
  private int getType(String tokenText)
  {
  	int result = -2;
  	String value = tokenText.toUpperCase();
  	if(value.startsWith("F_"))
  	  result = I_CustomConstant.CUSTOM_TYPE_FIELD;
  	else
  	if(value.startsWith("NEXT"))
  	{
  		result = I_CustomConstant.CUSTOM_TYPE_NEXT;
  		nextCount ++;
  	}else
  	if(value.startsWith("V_"))
  	  result = I_CustomConstant.CUSTOM_TYPE_VARIABLE;
  	else
  	if(value.startsWith("PAGE"))
  	{
  		result = I_CustomConstant.CUSTOM_TYPE_PAGINATION;
  		paginationCount ++;
  	}
  	else
  	  result = 100;
  	return result;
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
