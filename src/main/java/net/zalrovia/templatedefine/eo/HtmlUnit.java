/*
 * Serializable bean for an HTML unit record, plus static helpers that turn unit class data into
 * JavaScript array literals. createJsArray and getHtmlUnitTypeJs each borrow a pooled connection,
 * load a TreeMap of HtmlUnitClass from HtmlUnitClassManager, close the connection in finally, and
 * hand the map to createJSTree. createJSTree appends one [id,"parent","name","type"] row for each
 * entry in key order. getHtmlUnitTypeName maps the type codes "1" to "5" to display names.
 */
package net.zalrovia.templatedefine.eo;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class HtmlUnit implements Serializable
{
	private static final long serialVersionUID = -1L;
	
  public HtmlUnit()
  {
  }

  private int id;
  private int classId;
  private String unitName;
  private int type;
  private String content;
  private String indexArea;
  private String description;
  private int TokenNumber;
  private int state;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setClassId(int classId)
  {
    this.classId = classId;
  }

  public int getClassId()
  {
    return classId;
  }

  public void setUnitName(String unitName)
  {
    this.unitName = unitName;
  }

  public String getUnitName()
  {
    return unitName;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public void setContent(String content)
  {
    this.content = content;
  }

  public String getContent()
  {
    return content;
  }

  public void setIndexArea(String indexArea)
  {
    this.indexArea = indexArea;
  }

  public String getIndexArea()
  {
    return indexArea;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * A null or unknown code gives the error text instead of null.
   */
  public static String getHtmlUnitTypeName(String type)
  {
    String typeName = null;

    if(type != null)
    {
      if(type.equals("1"))
      {
        typeName = "数据列表单元";
      }
      else if(type.equals("2"))
      {
        typeName = "分页样式";
      }
      else if(type.equals("3"))
      {
        typeName = "不定长数据编辑";
      }
      else if(type.equals("4"))
      {
        typeName = "栏目列表单元";
      }
      else if(type.equals("5"))
      {
      	typeName = "工作流操作样式";
      }
    }

    if(typeName == null)
    {
      typeName = "错误的类型参数";
    }

    return typeName;
  }

  /**
   * An empty map gives "" because the outer brackets are added only when rows exist; an exception
   * gives the string "null", which reads as a JavaScript null.
   */
  public static String createJsArray(String type)
  {
    StringBuffer sb = new StringBuffer();
    Connection conn = null;

    try
    {
      conn = ConnectionManager.getInstance().getConnection();
      HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
      hucm.setConnection(conn);
      TreeMap tp = hucm.getAllHtmlUnitClass(type);
      // A root row is asked for only when type is not blank.
      createJSTree(sb,tp,!StringTools.isBlankStr(type));
      if(sb.length() > 0)
      {
        sb.insert(0,"[").append("]");
      }
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
      return "null";
    }
    finally
    {
      ConnectionManager.close(conn);
    }
    return sb.toString();
  }

  /**
   * Puts a comma before a row whenever sb already has content, so rows join onto any prefix such
   * as the root row from getHtmlUnitTypeJs. An entry whose hierarchy length is over 3 and whose
   * parent hierarchy is in the map keeps its real parent id. Otherwise the first row gets -1 when
   * isCreateRoot is set, and every other row keeps its own parent id. Names of entries with
   * hierarchy length 3 or less are bracketed, so a first top entry with a root requested gives
   * [id,"-1","[name]","type"].
   */
  public static void createJSTree(StringBuffer sb,TreeMap tp,boolean isCreateRoot)
  {
    HtmlUnitClass uClass = null;
    // Counts rows written, so only the first entry in key order can get the -1 parent.
    int x = 0;

    if(tp != null && tp.size() > 0)
    {
      Set set = tp.keySet();

      Iterator it = set.iterator();

      while(it.hasNext())
      {
        if(sb.length() > 0) sb.append(",");
        sb.append("[");
        uClass = (HtmlUnitClass)tp.get(it.next());
        sb.append(uClass.getId() + ",");
        if(uClass.getHierarchyLen() > 3 && tp.containsKey(uClass.getParentHierarchy()))
        {
          sb.append("\"" + uClass.getParentId() + "\",");
        }
        else
        {
          sb.append("\"" + ((isCreateRoot && x == 0)?(-1):uClass.getParentId()) + "\",");
        }
        if(uClass.getHierarchyLen() <= 3)
        {
          sb.append("\"[" + StringTools.toJavaScript(uClass.getName()) + "]\"");
        }
        else
        {
          sb.append("\"" + StringTools.toJavaScript(uClass.getName()) + "\"");
        }
        sb.append(",\"" + uClass.getType() + "\"");
        sb.append("]");
        x++;
      }
    }
  }

  /**
   * Starts with a fixed root row [0,-1,"HTML单元分类"], so sb is never empty and the outer brackets
   * are always added; on an exception the root row and any rows already written are still
   * returned.
   */
  public static String getHtmlUnitTypeJs(String type)
  {
    StringBuffer sb = new StringBuffer();
    Connection conn = null;

    sb.append("[");
    sb.append("0,");
    sb.append("-1,");
    sb.append("\"HTML单元分类\"");
    sb.append("]");

    try
    {
      HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
      conn = ConnectionManager.getInstance().getConnection();
      hucm.setConnection(conn);
      TreeMap tp = hucm.getAllHtmlUnitClass(type);
      createJSTree(sb,tp,!StringTools.isBlankStr(type));
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(conn);
    }

    if(sb.length() > 0)
    {
      sb.insert(0,"[").append("]");
    }

    return sb.toString();
  }

	public void setTokenNumber(int tokenNumber)
	{
		this.TokenNumber = tokenNumber;
	}

	public int getTokenNumber()
	{
		return TokenNumber;
	}
}
