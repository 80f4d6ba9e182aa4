/*
 * Rewrites HTML so an input tag carrying a permit attribute is wrapped in a JSP condition on
 * per_smartform_permit.isValidAccess. getParseContent finds each " permit=" occurrence, uses
 * findChar to locate the enclosing '<' and '>' while skipping quoted text, and parses that tag
 * with SimpleHtmlParser. Input tags are replaced by the output of getCustomButtonHtml, while all
 * other text, other tags included, is copied through unchanged. The class keeps no state between
 * calls.
 */
package net.zalrovia.templatedefine.eo;

import java.util.ArrayList;
import java.util.Iterator;

import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;

/**
 * 将html 中使用类似 permit=xxxx 转换为下面的形式：
 * &lt;% if(per_smartform_permit.isValidAccess("xxxx")){ %&gt;
 * &lt;input type="hidden" name="hidden1" value="<%=form.hidden1%>"&gt;
 * &lt;% } %&gt;
 */
public class HtmlPermission {
	public static final String PERMIT_ATTR = "permit";
	
  /**
   * 解析 HTML 文本，并转换为相应的形式
   * @param oriContent String
   * @return String
   */
	public String getParseContent(String oriContent)
  {
    ArrayList list = new ArrayList();
		// The match needs a leading space; each further search starts "permit".length() characters
		// past the last match.
		int pos = oriContent.indexOf(" permit=");
    for(int[] position;
        pos != -1;
        pos = oriContent.indexOf(" permit=", pos + HtmlPermission.PERMIT_ATTR.length())
        )
    {
    	position = new int[2];
      // '<' is searched backward from the space, and '>' forward from pos + 7, which is the '=' of
      // " permit="; only pairs where '>' lies after '<' are kept.
      position[0] = findChar(oriContent, '<', pos, -1);
      position[1] = findChar(oriContent, '>', pos + HtmlPermission.PERMIT_ATTR.length() + 1, 1);
      if(position[0] != -1 && position[1] != -1 && position[1] > position[0])
      {
        list.add(position);
      }
    }
    if(list.size() > 0)
    {
      int[] position;
      String elementHtml;
      SimpleHtmlParser shp = new SimpleHtmlParser();
      I_HtmlNode _node;
      StringBuffer bufContent = new StringBuffer();
      int pointer = 0;
      for(int i=0; i<list.size(); i++)
      {
      	position = (int[])list.get(i);
        elementHtml = oriContent.substring(position[0], position[1] + 1);
        _node = shp.parseElement(elementHtml);
        // A tag that fails to parse or is not an input is copied with its permit attribute left in
        // place.
        if(_node != null && _node.getTagName().equalsIgnoreCase("input"))
        {
          bufContent.append(oriContent.substring(pointer, position[0]));
          bufContent.append(getCustomButtonHtml(_node));
          pointer = position[1] + 1;
        }
        else
        {
          bufContent.append(oriContent.substring(pointer, position[1] + 1));
          pointer = position[1] + 1;
        }
        // After the last recorded tag the rest of the text is appended, so nothing after it is
        // lost.
        if(i == list.size() - 1)
        {
        	bufContent.append(oriContent.substring(pointer));
        }
      }
      return bufContent.toString();
    }
    return oriContent;
  }

  /**
   * 在内容 content 中从开始位置 startPos 向前或向后查找字符 find
   * direction = 1 表示向后，direction = -1 表示向前
   * @param content String
   * @param find char
   * @param startPos int
   * @param direction int
   * @return int 返回找到的字符的位置(从 0 开始)，如果返回 -1 表示没有找到
   */
  private int findChar(String content, char find, int startPos, int direction)
  {
    char temp = 0;
    boolean isQuote = false;
    for(int i=startPos;
    (direction != -1 || i != -1) && (direction != 1 || i != content.length());
    i += direction)
    {
    	temp = content.charAt(i);
      if(temp == '"')
      {
        isQuote = !isQuote;
      }
      else if(temp == find && !isQuote)
      {
      	return i;
      }
    }
    return -1;
  }

  /**
   * 把控制角色读出来输出
   * @param node I_HtmlNode
   * @return String
   */
  private String getCustomButtonHtml(I_HtmlNode node)
  {
    StringBuffer htmlBuf = new StringBuffer();
    Iterator it = node.getAttributeNames();
    String name, value, permitStr = "";
    while(it.hasNext())
    {
      name = (String)it.next();
      value = node.getAttribute(name);
      if(value != null && !name.equals(""))
      {
        if(name.equals(HtmlPermission.PERMIT_ATTR))
        {
          permitStr = "<%if(per_smartform_permit.isValidAccess(\"" + value + "\")){%>";
        }
        else
        {
          htmlBuf.append(" ").append(name);
          if(!value.equals("$" + name))
          {
          	htmlBuf.append("=\"").append(value).append("\"");
          }
        }
      }
    }
    if(htmlBuf.length() > 0)
    {
      htmlBuf.insert(0, "<" + node.getTagName()).append(">");
    }

    if(!permitStr.equals(""))
    {
      htmlBuf.insert(0, permitStr).append("<%}%>");
    }

    return htmlBuf.toString();
  }
}
