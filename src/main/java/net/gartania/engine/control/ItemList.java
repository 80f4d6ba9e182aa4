/*
 * Renders a category menu from a tree of ItemNode objects supplied by a factory class named in the
 * component attributes. doInitAttribute parses the attributes into fields. doView then creates the
 * factory, wraps the request, resolves the root node and dispatches on menuType to a drop-down
 * table, a dTree script tree or a compiled HTML unit. The drop-down and tree builders append
 * JavaScript to the shared menuScript buffer, which getTopHtml returns, so doView must run before
 * getTopHtml for any script to exist. The id and sequence counters are instance state that
 * advances while rendering.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.context.ItemContext;
import net.gartania.engine.node.el.Node;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 栏目列表组件,可显示树型,树型菜单，下拉菜单,也可根据栏目高级HTML单元设置成任何形式
 *
 */

public class ItemList extends BaseComponent
{
	/**
	 * Attribute key set on the request wrapper once a menu has emitted its script; later menus on
	 * the same request see it and skip re-including the shared script and style files.
	 */
	private static final String REQUEST_MARK                  ="request";
	private static final int DROP_MENU_WIDTH                  =100;
	private static final String DEFAULT_DROP_MENU_COLOR       ="#FFFFFF";
	private static final String DEFAULT_DROP_MENU_SHADE       ="#999999";

	/**
	 * getCssStyle writes this verbatim when it looks like a style attribute, otherwise as a class
	 * name.
	 */
	private String cssStyle                                   ="style=\"padding-left:12px\""; //菜单元素风格,默认padding-left:12px
	private int unitId                                        =-1;   //栏目表单单元ID
	private I_ValuesObject myRequest;            //封装HTTP-Request对象
	/**
	 * 2 renders a custom HTML unit and 3 a custom unit over a path node; any other value yields a
	 * not-implemented message.
	 */
	private int menuType                                      =0;    //0下拉菜单,1树型菜单
	private String  factoryClass;    //节点工厂类
	private String  nodId;           //根节点编号
	private String  itemMarkId;      //栏目id标识参数
	private String  listStyle;       //栏目菜单列表显示样式
	private String  level;           //最大显示层次
	/**
	 * Passed to the factory's setAccessRight before the root node is fetched.
	 */
	private int rightType                                     =0;     //存取权限设置
	private String dropMenu;         //下拉菜单属性字符串
	/**
	 * After this many cells a row is closed; the last row is padded with blank cells only when at
	 * least one full row came before it.
	 */
	private int menuCount                                     =8;     //最顶层每行能容纳的最大菜单数（下拉菜单样式）
	private int dropMenuWidth                                 =DROP_MENU_WIDTH;//子菜单宽度
	private String subMenuShade                               =DEFAULT_DROP_MENU_SHADE;//子菜单投影颜色
	private String subMenuColor                               =DEFAULT_DROP_MENU_COLOR;//子菜单颜色
	private boolean isCache;         //是否缓存菜单内容
	private ItemNode topNode                                  =null;  //根节点
	private String target                                     =null;  //页面打开窗口
	/**
	 * Assigned to each top node that is rendered; it is incremented only when a ShowMenu call is
	 * emitted, so the m_<name>_<id> variable and its ShowMenu argument always share one number.
	 */
	private int id                                            =1; //菜单编号
	private StringBuffer menuScript                           =new StringBuffer();//菜单脚本

	/**
	 * -1 means no limit; 0 suppresses drop-down submenus; it also bounds recursion in
	 * getTreeJsArray and is passed to the factory.
	 */
	private int maxLevel                                      =-1; //最大层次，在树形结构中
	/**
	 * Starts at -1 so the root gets index 0, which the generated script adds with parent -1.
	 */
	private int sequence                                      =-1;  //顺序

	/**
	 * 从配置文件中读取控件属性名列表
	 */
	@Override
	protected void doInitAttribute(String attrs) throws Exception
	{
        factoryClass=getAttribute("factoryClass");//节点工厂类
        nodId=getAttribute("nodId");        //根节点编号
        itemMarkId=getAttribute("itemMarkId");  //菜单编号标识参数
        listStyle=getAttribute("listStyle");     //显示样式表示参数
        target=getAttribute("openWin");      //页面打开窗口
        level=getAttribute("level");

        // Parsed only when StringTools.isInteger accepts it; otherwise rightType stays 0.
        if(StringTools.isInteger(getAttribute("right")))
           rightType=Integer.parseInt(getAttribute("right"));//存取权限

        if(!StringTools.isBlankStr(getAttribute("cssStyle")))//默认cssStyle=style="padding-left:12px
           cssStyle=getAttribute("cssStyle");

        dropMenu=getAttribute("dropMenu");

        // The local isInteger accepts digits only, so a value such as "-1" is ignored and menuType
        // stays 0; likewise maxLevel cannot be set below 0 here.
        if(!StringTools.isBlankStr(listStyle)&&isInteger(listStyle))
           menuType=Integer.parseInt(listStyle,10);//默认menuType=0

        if(!StringTools.isBlankStr(level)&&isInteger(level))
           maxLevel=Integer.parseInt(level,10);//默认maxLevel=-1

        if(!StringTools.isBlankStr(dropMenu))
        {
          // Expected form is "count,shade,color", e.g. "6,#666666,#EEEEEE" sets menuCount 6,
          // subMenuShade #666666 and subMenuColor #EEEEEE; entries past the third are ignored and
          // invalid entries keep their defaults.
          String[] arr=dropMenu.split(",");
          for(int i=0;i<arr.length;i++)
          {
            switch(i)
            {
              case 0://最顶层每行能容纳的最大菜单数
                   if(isInteger(arr[i]))
                     menuCount=Integer.parseInt(arr[i],10);//默认menuCount=8
                   break;
              case 1: //子菜单投影颜色
                   // After trimming, the value must be # followed by exactly six hex digits, so
                   // "#FFF" is rejected.
                   if(arr[i]!=null&&Pattern.matches("#[0-9a-fA-F]{6,6}",arr[i].trim()))
                      subMenuShade=arr[i].trim();
                   break;
              case 2: //子菜单颜色背景
                   if(arr[i]!=null&&Pattern.matches("#[0-9a-fA-F]{6,6}",arr[i].trim()))
                      subMenuColor=arr[i].trim();
                   break;
            }
          }
        }


        // True only for the exact value "1".
        isCache=getAttribute("isCache").equals("1");

        String strUnitId = getAttribute("unitId"); //栏目列表HTML单元ID

        // Left at -1 when not an integer; getCustomMenu rejects -1.
        if(StringTools.isInteger(strUnitId))
           unitId=Integer.parseInt(strUnitId,10);//默认unitId=-1
	}

   /**
     *获取菜单脚本
     */
    @Override
    public String getTopHtml()
    {

        // Empty until doView has built a drop-down or tree menu.
        return menuScript.toString();
    }

    @Override
    public String getTailHtml()
    {
        return "";
    }


    /**
     *判断字符串是否为非负整数
     */
    private boolean isInteger(String strNumber)
    {
      if(strNumber==null) return false;
      // Only digit strings pass, so "", "+5" and " 5" are rejected; a digit string beyond int
      // range still passes, and the following parseInt then throws NumberFormatException.
      return Pattern.matches("^\\d+$",strNumber);
    }

  /**
   * doPost(...)
   *
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
   @Override
   public void doPost(ServletContext application, HttpServletRequest request,
		     HttpServletResponse response) throws Exception
   {

   }


  /**
   * 初始化视图数据
   */
   private void doViewInit(I_ItemNodeFactory i_fNode,int method) throws Exception
   {
     try
     {
       // Set first so that the getTopNode call sees the configured access right.
       i_fNode.setAccessRight(rightType);
       //获取相关栏目节点
       topNode = i_fNode.getTopNode(nodId,myRequest,method,maxLevel);
     }catch(Exception ex)
     {
       ex.printStackTrace();
       // Any factory failure becomes a generic exception naming the class; the cause is only
       // printed.
       throw new Exception("调用节点工厂类["+factoryClass+"]getTopNode()方法失败");
     }
   }

  /**
   * doView(...)
   *
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
   @Override
   public String doView(ServletContext application, HttpServletRequest request,
		     HttpServletResponse response) throws Exception
   {
     // 0 when a real HTTP request is present, 1 when parameterValues is used instead; the factory
     // receives it.
     int method=0;
     I_ItemNodeFactory i_fNode =null;
     //获取相关栏目节点
     if(StringTools.isBlankStr(factoryClass)) throw new Exception("没有设置节点工厂类");
     factoryClass=factoryClass.trim();
     // The name must be dot-separated Java identifiers before Class.forName is tried, e.g.
     // "a.b.Factory" passes while "a..b" or "a/b" is rejected.
     if(!Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*",factoryClass))
     {
       throw new Exception("节点工厂类["+factoryClass+"]格式非法");
     }
     try
     {
      //获取节点工厂类实例
      i_fNode =(I_ItemNodeFactory)Class.forName(factoryClass).newInstance();
      i_fNode.setConnection(conn);
     }catch(Exception ex)
     {
       ex.printStackTrace();
       throw new Exception("节点工厂类["+factoryClass+"]初始化失败");
     }

     if(request!=null)
       myRequest = new RequestObject(request);
     else
     {
       myRequest = new MapObject(parameterValues);
       method=1;
     }

     // name is built into script identifiers such as m_<name>_<id>, d_<name> and showM_<name>, so
     // a blank name is rejected.
     if(StringTools.isBlankStr(name)) throw new Exception("系统出错请重新在模板上绑定部件");
     // When set, the request parameter it names overrides the configured root node number.
     if(!StringTools.isBlankStr(itemMarkId))//栏目编号
     {
       if(myRequest.getParameter(itemMarkId)!=null)
         nodId=myRequest.getParameter(itemMarkId);
      }

     switch(menuType)
     {
       case 0:
          //返回下拉菜单
          doViewInit(i_fNode,method);

          return getDropMenu(myRequest);
       case 1:
          doViewInit(i_fNode,method);
          return getTreeView(myRequest);
       case 2: //自定义格式
          doViewInit(i_fNode,method);
          return getCustomMenu(myRequest);
       case 3: //自定义格式,路径结构
          // Skips doViewInit, so no access right is set on the factory and the request wrapper is
          // not passed.
          topNode = i_fNode.getPathNode(nodId,method,maxLevel);
          return getCustomMenu(myRequest);
       default:
          return "未实现该类型菜单";
     }
   }

   /**
    * 获取自定栏目菜单显示
    */
   private String getCustomMenu(I_ValuesObject request) throws Exception
   {
      StringWriter writer=new StringWriter();
      String tempConfig=null;

      // Without a template the cache is looked up with a null configuration.
      if(this.templatePara!=null&&this.templatePara.getTemplate()!=null)
         tempConfig=this.templatePara.getTemplate().getTempConfig();

      ObjectCache cache=ObjectCache.getInstance(tempConfig,null);

      ItemHtmlUnit dh=(ItemHtmlUnit)cache.getHtmlUnit(unitId);
      ItemContext context=null;


      // The unitId check comes after the cache lookup so each failure gets its own message.
      if(unitId==-1)
         throw new Exception("自定义格式/栏目路径未选择栏目列表HTML单元");
      if(dh==null)
         throw new Exception("指定栏目列表HTML单元不存在");

      // A unit in state 0 is reported as not compiled.
      if(dh.getState()==0)
      {
         throw new Exception("栏目列表HTML单元["+dh.getUnitName()+"]未编译");
      }

      // The context is built on the myRequest field rather than the request argument.
      context=new ItemContext(topNode,myRequest);
      context.setConnection(conn);
      context.setTemplatePara(templatePara);

      Node node=dh.getSimpleNode();

      // The template's encoding variable wins; otherwise the global content encoding is used.
      String encoding=(this.templatePara!=null&&this.templatePara.getTemplate()!=null)?this.templatePara.getTemplate().getVariable("encoding"):null;
      if(encoding==null) encoding=Configuration.getInstance().getContentEncoding();
      context.setEncoding(encoding);
      node.render(context,writer,encoding);


      return writer.toString();
   }

   /**
    *获取下拉菜单HTML代码
    */
   private String getDropMenu(I_ValuesObject request)
   {
     int x=0;
     int y=0;
     int lines=0;
     StringBuffer content=new StringBuffer();

     // The hidden menuDiv layer is written only for the first menu on a request, and only when
     // submenus are possible and the root has children.
     if(request.getAttribute(REQUEST_MARK)==null&&maxLevel!=0&&topNode!=null&&topNode.length()>0)//是否需要引用菜单js
     {
       content.append("<div id=\"menuDiv\" style=\"z-index:1000;visibility:hidden; width: 1px;position:absolute; height:1px;\"></div>");
     }

     // An empty or missing root yields "" and adds no script.
     if(topNode==null||topNode.length()==0)
        return "";

     //将节点下的菜单节点放入数组中;
     content.append("\r\n<table cellpadding=\"0\" cellspacing=\"0\""+getCssStyle()+">");

     // With menuCount 8 and 10 top nodes, the first row closes after 8 cells (y=0, lines=1); the
     // second holds 2 cells and is padded with 6 blanks. With 5 nodes lines stays 0, so the single
     // row keeps 5 cells unpadded.
     for(x=0;x<topNode.length();x++)
     {
          if(y==0) content.append("<tr>");
          content.append("<td>");
          content.append(getMainDropMenuHtml(topNode.get(x),menuScript));
          content.append("</td>");

          y++;
          //超过分割行
          if(y>=menuCount)
          {
             content.append("</tr>\r\n");
             y=0;
             lines++;
          }
     }

     if(y!=0)
     {
       //补足表格所缺空白单元格
       if(lines>=1)
       {
         for(;y<menuCount;y++)
         {
            content.append("<td>&nbsp;</td>");
         }
       }
       content.append("</tr>\n");
     }

     content.append("</table>\r\n");


	//////////////////菜单的其它脚本//////////////////
	if(menuScript.length()>0)
	{
	         // Inserts at position 0 run in reverse, so the final order is the menu.js include,
	         // then one script block starting with subMenuBgColor, then the m_ variables.
	         if(myRequest.getAttribute(REQUEST_MARK)==null)
	            menuScript.insert(0,"\r\n  var subMenuBgColor=\""+subMenuShade+"\";\r\n");

	         menuScript.insert(0,"<script language=\"JavaScript\">\r\n"+"<!--").append("\r\n//-->\r\n</script>\r\n");

	         if(myRequest.getAttribute(REQUEST_MARK)==null)
	            menuScript.insert(0,"\r\n<script language=\"JavaScript\" src=\"sinc/menu.js\">\r\n</script>\r\n");

		   // Marks the request so later menus skip the shared include and colour variable.
		   request.setAttribute(REQUEST_MARK,"isRequest");
	}

	return content.toString();
   }


   /**
    *获取顶层菜单项HTML
    */
   private String getMainDropMenuHtml(ItemNode node,StringBuffer dropMenu)
   {
	int length=0;

	// Nameless or null nodes produce nothing and consume no id.
	if(node==null||StringTools.isBlankStr(node.getName())) return "";

	node.setId(id);
	length=node.length();//节点子分枝数

	// The same condition guards the ShowMenu call below, so each call refers to a variable defined
	// here.
	if(length>0&&maxLevel!=0)
	   setDropMenuScript(node,dropMenu);//将子菜单内容拼接到js脚本 m_name_0="<span style=font-size:9pt;line-height:14pt;'>xxxxx</span>"

	// With no URL the link points to "#" and its click is cancelled, so it only opens the submenu.
	if(!StringTools.isBlankStr(node.getUrl()))
           return "<a href=\""+node.getUrl()+"\""+
                   (length>0&&maxLevel!=0?" onMouseOver=\"ShowMenu(m_" + name + "_" +(id++) + ","+dropMenuWidth+",'"+subMenuColor+"')\"":"")+//注意每个菜单的id唯一
                    node.getTarget(target)+">"+node.getName()+"</a>";
        else
           return "<a href=\"#\""+
                   (length>0&&maxLevel!=0?" onMouseOver=\"ShowMenu(m_" + name + "_" +(id++) + ","+dropMenuWidth+",'"+subMenuColor+"')\"":"")+//注意每个菜单的id唯一
                    node.getTarget(target)+" onclick=\"return false;\">"+node.getName()+"</a>";
   }


     /**
     * 将子菜单内容拼接到js脚本 m_name_0="<span style=font-size:9pt;line-height:14pt;'>xxxxx</span>"
     * @param pNode ItemNode
     */
    private void setDropMenuScript(ItemNode pNode,StringBuffer dropMenu)
    {
	ItemNode _node=null;
	boolean isAddContent=false;

	// Defines a script string variable holding the submenu HTML; pNode's id was set by
	// getMainDropMenuHtml just before.
	dropMenu.append("\r\n  var m_"+name+"_"+pNode.getId()+"=\"<span style=font-size:9pt;line-height:14pt;'>");

	for(int x=0;x<pNode.length();x++)
	{
      _node=pNode.get(x);
      if(_node==null||StringTools.isBlankStr(_node.getName())) continue;

      // A <br> goes between entries but not before the first; skipped children add no separator.
      if(isAddContent) dropMenu.append("<br>");

      if(!StringTools.isBlankStr(_node.getUrl()))
         dropMenu.append("&nbsp;<a href='"+StringTools.toJavaScript(_node.getUrl())+"'"+StringTools.toJavaScript(_node.getTarget(target))+">"+StringTools.toJavaScript(_node.getName())+"</a>");
      else
         dropMenu.append("&nbsp;"+StringTools.toJavaScript(_node.getName()));

      if(!isAddContent) isAddContent=true;
  }

  dropMenu.append("</span>\"");
}


    /**
     *获取下拉菜单层HTML
     */
    private String getDropMenuHtml(I_ValuesObject request)
    {
      return "<div id=\"menuDiv\" style=\"x-index:1000;visibility:hidden; width: 1px;position:absolute; height:1px;\"></div>";
    }

    /**
     *获取树型菜单HTML代码
     */
    private String getTreeView(I_ValuesObject request)
    {
       StringBuffer content   =new StringBuffer();
       StringBuffer jsArray   =null;

       String dTreeName       ="d_"+name;
       if(topNode==null) return "";

       jsArray=new StringBuffer();

       // The root gets index 0 and parent -1; the "0" string tracks depth, gaining one character
       // per level.
       getTreeJsArray(topNode,jsArray,-1,"0");


	//将节点下的菜单节点放入数组中;
        content.append("\r\n<table cellpadding=\"0\" cellspacing=\"0\""+getCssStyle()+"><tr><td>"
          +"<script language=\"JavaScript\">"+"showM_"+name+"()</script>\r\n"+"</td></tr></table>");
        // The script declares a global tree variable and a showM_<name> function, called from the
        // inline script in the table cell. It adds arr[0] as the root and every later entry with
        // its index, parent, name, url and target.
        menuScript.append("\r\nvar "+dTreeName+" = null;\r\n");//根节点指针

        menuScript.append("function showM_"+name+"()\r\n{\r\n");//函数名
        menuScript.append("  "+dTreeName+" = new dTree(\""+dTreeName+"\",\"simg/treeimg\");\r\n");
        menuScript.append("  var arr = ["+jsArray.toString()+"];\r\n");
        menuScript.append("  if(arr != null)\r\n");
	menuScript.append("  {\r\n");
        menuScript.append("      "+dTreeName+".add(0,-1,arr[0][2]);\r\n");
        menuScript.append("      for(var i=1; i<arr.length; i++)\r\n");
        menuScript.append("      {\r\n");
        menuScript.append("          "+dTreeName+".add(arr[i][0],arr[i][1],arr[i][2],arr[i][3],\"\",arr[i][4]);\r\n");
        menuScript.append("      }\r\n");
	   menuScript.append("  }\r\n");
        menuScript.append("  document.write("+dTreeName+");");
        menuScript.append("\r\n}\r\n");


	//////////////////最后输入////////////////////////////
	if(menuScript.length()>0)
	{
	         // Because of the inserts at 0, the first tree on a request gets the dtree.css link
	         // first, then the dtree.js include, then this script block.
	         menuScript.insert(0,"<script language=\"JavaScript\">\r\n"+"<!--").append("\r\n//-->\r\n</script>\r\n");

	         if(myRequest.getAttribute(REQUEST_MARK)==null)
	         {
	            menuScript.insert(0,"\r\n<script language=\"JavaScript\" src=\"sinc/dtree.js\">\r\n</script>\r\n");
                    menuScript.insert(0,"\r\n<link rel=\"stylesheet\" href=\"scss/dtree.css\" type=\"text/css\">");
	         }

		   request.setAttribute(REQUEST_MARK,"isRequest");
	}

       return content.toString();
    }

    /**
     *将树型菜单节点按要求组成JS数组字符串
     */
    private void getTreeJsArray(ItemNode node,StringBuffer content,int rootIndex,String len)
    {
      int currentIndex=0;

      if(node==null)
         return;

      // Numbering is pre-order, so each child gets a larger index than its parent; because
      // sequence is a field, indexes keep rising across calls on one instance.
      sequence++;
      currentIndex=sequence;

      if(content.length()>0)    content.append(",");
      content.append("[");
      content.append(sequence+","+rootIndex+",");
      // Double quotes are removed, not escaped, so values cannot end the script string literal.
      content.append("\""+StringTools.ifNull(node.getName()).replaceAll("\"","")+"\",");
      content.append("\""+StringTools.ifNull(node.getUrl()).replaceAll("\"","")+"\",");
      content.append("\""+StringTools.ifNull(node.getTarget0(target)).replaceAll("\"","")+"\"");
      content.append("]");

      // len length is depth+1; with maxLevel 0 the root and its children are written, and with
      // maxLevel 1 grandchildren are also written but not expanded.
      if(maxLevel!=-1&&len.length()>(maxLevel+1)) return;

      for(int i=0;i<node.length();i++)
      {
         getTreeJsArray(node.get(i),content,currentIndex,len+"0");
      }
    }

    private String getCssStyle()
    {
       if(StringTools.isBlankStr(cssStyle)) return "";

       // Matched case-insensitively: the default style="padding-left:12px" is returned with a
       // leading space, while "menuCls" becomes class="menuCls".
       if(Pattern.matches("^.*style.*=.+$",cssStyle.toLowerCase()))
       {
         return " "+cssStyle;
       }else
       {
         return " class=\""+cssStyle+"\"";
       }
    }
}
