/*
 * Handles the site-publishing admin requests. perform picks a handler by the request's action
 * name, opens a pooled connection for it and closes it in its finally block. Most handlers copy
 * request parameters into a ColumnManager, WebSiteDefineBean or ToolkitDefineBean and pass it to
 * the PublishManager singleton after setting its connection. They then report through request
 * attributes such as "message" and "back_url" and return the name of the view to render. Results
 * pass through the instance fields stateCode and isModify, and two static helpers escape names for
 * HTML option markup and JavaScript string literals.
 */
package net.bradevo.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.bradevo.eo.ColumnManager;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.bradevo.manager.PublishManager;
import net.zalrovia.eo.Resource;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * <p>Title: 网站发布管理类组件</p>
 */

public class PublishManagerAction extends Action   {
    /**
     * Last result code returned by PublishManager; it is kept on the instance, so it holds
     * whatever the most recent handler stored. The handlers treat 1 as success for column add,
     * site and toolkit operations, and 2 as success for modifyColumn.
     */
    public int  stateCode=0;
    /**
     * Set from the "status" parameter in operationColumn to choose between updating an existing
     * column and adding a new one.
     */
    private boolean isModify;
    
    /**
     * Names are matched ignoring case, so "WebSiteDefine.pfm" in the back_url links reaches the
     * "webSiteDefine.pfm" branch; an unmatched name opens no connection and returns null. Handlers
     * catch their own exceptions, so the outer catch mainly sees failures from getConnection or
     * the inline toolkit-page branch, and then next keeps whatever value it already had.
     */
    @Override
    public String perform(ServletContext application, HttpServletRequest request,
                          HttpServletResponse response)
        throws Exception {
      String next=null;
      String actionName = getName();
      HttpSession session=request.getSession();
      Operator opt=(Operator)session.getAttribute("user_Info");
      Connection c_conn = null;

      try {

        if (actionName.equalsIgnoreCase("PublishManager.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = columnDefine(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("ShowColumn.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = showColumnValues(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("OperationColumn.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = operationColumn(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("webSiteDefine.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = webSiteDefine(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("ShowWebSite.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = showWebSite(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("AddWebSite.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = addWebSite(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("AddSite.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = addSite(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("ModifyWebSite.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = modifyWebSite(c_conn, request);
        }
         else if (actionName.equalsIgnoreCase("DeleteSite.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next = delSite(c_conn, request);
        }
        else if (actionName.equalsIgnoreCase("ShowToolKitList.pfm")) {
            // next is assigned before the connection is fetched, so if fetching or paging throws,
            // the list view is still returned, only without the toolKitPage attribute.
            next = "ShowToolkitList.view";
            c_conn = ConnectionManager.getInstance().getConnection();
            String strPageNum = request.getParameter("pageNumber");
            String siteId = request.getParameter("siteId");
            PageObjectBean pob = getToolKitPage(c_conn, request, strPageNum,siteId);
            request.setAttribute("toolKitPage", pob);
          }
          else if (actionName.equalsIgnoreCase("ToolKitDefine.pfm")) {
            c_conn = ConnectionManager.getInstance().getConnection();
            next = toolkitDefine(c_conn, request);
          }
          else if (actionName.equalsIgnoreCase("AddWebToolKit.pfm")) {
            c_conn = ConnectionManager.getInstance().getConnection();
            next = addWebToolkitList(c_conn, request);
          }
          else if (actionName.equalsIgnoreCase("AddToolKit.pfm")) {
            c_conn = ConnectionManager.getInstance().getConnection();
            next = addToolkitList(c_conn, request);
          }
          else if (actionName.equalsIgnoreCase("QueryToolKit.pfm")) {
            c_conn = ConnectionManager.getInstance().getConnection();
            next = queryToolkit(c_conn, request);
          }
          else if (actionName.equalsIgnoreCase("ModifyToolKit.pfm")) {
            c_conn = ConnectionManager.getInstance().getConnection();
            next = modifyToolkitList(c_conn, request);
          }
          else if (actionName.equalsIgnoreCase("DeleteToolKit.pfm")) {
            c_conn = ConnectionManager.getInstance().getConnection();
            next = delToolkitList(c_conn, request);
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
        // Releases the connection opened by the branch that ran; the handlers use it but never
        // close it themselves.
        ConnectionManager.close(c_conn);
      }
      return next;
    }

    /**
     * 列出数据模板中所有的栏目
     * @param conn java.sql.Connection
     * @param request HttpServletRequest
     * @return String 目的页
     */
    private String columnDefine(Connection conn, HttpServletRequest request) {

        // Builds a JavaScript array-of-arrays tree where each node is [id, parentId, "name"],
        // starting with the root node [0,-1,"资源列表"], and wraps it as
        // [[0,-1,"资源列表"],[12,"5","News"],...]. It also collects the distinct parent ids into the
        // "check" attribute.
        String next = "ColumnDefine.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        String check = "";
        try {
          bufOrgJsTree.append("[");
          bufOrgJsTree.append("0,");
          bufOrgJsTree.append("-1,");
          bufOrgJsTree.append("\"资源列表\"");
          bufOrgJsTree.append("]");
          // ResourceManager is another singleton, so it needs the connection for this request
          // before getAllResource is called.
          ResourceManager rm = ResourceManager.getInstance();
          rm.setConnection(conn);
          TreeMap tp = rm.getAllResource();
          if (tp != null && tp.size() > 0) {
            Set set = tp.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
              // The buffer already holds the root node, so this always adds the separator that
              // comes before each resource node.
              if (bufOrgJsTree.length() > 0) bufOrgJsTree.append(",");
              bufOrgJsTree.append("[");
              Resource rc = (Resource)tp.get(it.next());
              // check keeps parent ids between commas so that indexOf can test whole ids, e.g.
              // parents 5, 5, 7 give ",5," then ",5,7,", and the second 5 is skipped.
              if (check.equals("")) {
                check = "," + rc.getParentId() + ",";
              }
              else {
                // Searching for ",id," rather than the bare id keeps 5 from matching inside
                // ",15,".
                if (check.indexOf("," + rc.getParentId() + ",") == -1) {
                  check = check + rc.getParentId() + ",";
                }
              }
              bufOrgJsTree.append(rc.getId() + ",");
              // A resource is attached to its parent only when its hierarchy length is over 3 and
              // its parent's hierarchy key is in the same map; otherwise it is listed with parent
              // "0", directly under the root node.
              if (rc.getHierarchyLen() > 3 && (tp.containsKey(rc.getParentHierarchy()))) {
                bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
              }
              else {
                bufOrgJsTree.append("\"0\",");
              }
              // Escaping keeps quotes, backslashes and line breaks in a name from ending the
              // JavaScript string literal early.
              bufOrgJsTree.append("\"" + escapeJsString(rc.getName()) + "\"");
              bufOrgJsTree.append("]");
            }
          }
          // Always true once the root node has been appended, so both attributes are set whenever
          // no exception occurred.
          if (bufOrgJsTree.length() > 0) {
            bufOrgJsTree.insert(0, "[").append("]");
            request.setAttribute("check", check);
            request.setAttribute("orgTree", bufOrgJsTree.toString()); }
        } catch (Exception ex) {
          request.setAttribute("message", "获取资源信息不成功");
          next = "ColumnDefine.view";
          ex.printStackTrace();
        }
        return next;
    }
    
        /**
         * 显示栏目的属性
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String showColumnValues(Connection conn, HttpServletRequest request) {
          // Shows one column's properties; a missing or non-numeric "id" throws inside the try, so
          // the view is returned without "columnList".
          String next = "ShowColumn.view";
          ColumnManager coma = new ColumnManager();

          try {
            PublishManager pm = PublishManager.getInstance();
            pm.setConnection(conn);

            int infoView_id = Integer.parseInt(request.getParameter("id"));
            coma = pm.getColumnValue(infoView_id);
            request.setAttribute("columnList", coma);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
        /**
         * 操作栏目属性
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String operationColumn(Connection conn, HttpServletRequest request) {
          // Boolean.valueOf is true only for "true" in any case, so a missing or other status
          // value goes to the add path.
          String next = "Message.view";
          isModify = Boolean.valueOf(request.getParameter("status")).
              booleanValue();
          ColumnManager coma = new ColumnManager();

          try {
              if (isModify == false) {
              // The add path is delegated to addColumn, and its view name replaces next.
              next = addColumn(conn, request);
            }
            else {
              coma.setId(Integer.parseInt(request.getParameter("id")));
              coma.setFileName(request.getParameter("FILENAME"));

              coma.setInfoView_id(Integer.parseInt(request.getParameter("INFOVIEW_ID")));
              // An empty PAGENUMBER is stored as 0; if the parameter is absent, calling equals on
              // null throws, and the catch returns Message.view with no message set.
              if (!request.getParameter("PAGENUMBER").equals("")) {
                coma.setPageNumber(Integer.parseInt(request.getParameter(
                    "PAGENUMBER")));
              }
              else {
                coma.setPageNumber(0);
              }

              if (!request.getParameter("RECORDNUMBER").equals("")) {
                coma.setRecordNumber(Integer.parseInt(request.getParameter(
                    "RECORDNUMBER")));
              }
              else {
                coma.setRecordNumber(0);
              }

              coma.setItemTemplateUrl(request.getParameter("itemTemplateUrl"));
              coma.setStylePath(request.getParameter("STYLEPATH"));
              coma.setTimes(request.getParameter("TIMES"));
              PublishManager pm = PublishManager.getInstance();
              pm.setConnection(conn);
              // For modifyColumn, success is code 2, unlike the add path, where addRecords reports
              // success as 1.
              stateCode = pm.modifyColumn(coma);
              if (stateCode == 2) {
                request.setAttribute("message", "修改栏目属性成功");
                // The back link is only offered for a positive id and carries itemName so the
                // column page can show its title again.
                if (coma.getId() > 0)
                  request.setAttribute("back_url",
                                       "ShowColumn.pfm?id=" +coma.getId()+"&itemName="+request.getParameter("itemName") );
              }
              else {
                request.setAttribute("message", "修改栏目属性失败");
                if (coma.getId() > 0)
                  request.setAttribute("back_url",
                                       "ShowColumn.pfm?id=" +coma.getId()+"&itemName="+request.getParameter("itemName"));
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          return next;
        }

        /**
         * 新增栏目属性
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String addColumn(Connection conn, HttpServletRequest request) {
          // Builds a new column record from the form; the text fields go through
          // StringTools.ifNull, while the update branch in operationColumn stores the raw
          // parameters.
          String next = "Message.view";
          ColumnManager coma = new ColumnManager();

          try {
            coma.setId(Integer.parseInt(request.getParameter("id")));
            coma.setFileName(StringTools.ifNull(request.getParameter("FILENAME")));
            coma.setInfoView_id(Integer.parseInt(request.getParameter("INFOVIEW_ID").toString()));

            // Same rule as the update path: an empty page number becomes 0, and a non-numeric one
            // throws and is caught, so no record is added.
            if (!request.getParameter("PAGENUMBER").equals("")) {
              coma.setPageNumber(Integer.parseInt(request.getParameter(
                  "PAGENUMBER")));
            }
            else {
              coma.setPageNumber(0);
            }

            if (!request.getParameter("RECORDNUMBER").equals("")) {
              coma.setRecordNumber(Integer.parseInt(request.getParameter(
                  "RECORDNUMBER")));
            }
            else {
              coma.setRecordNumber(0);
            }

            coma.setItemTemplateUrl(StringTools.ifNull(request.getParameter("itemTemplateUrl")));
            coma.setStylePath(StringTools.ifNull(request.getParameter("STYLEPATH")));
            coma.setTimes(StringTools.ifNull(request.getParameter("TIMES")));
            PublishManager pm = PublishManager.getInstance();
            pm.setConnection(conn);
            // Success is code 1 here; the back link, unlike the modify path's, does not carry
            // itemName.
            stateCode = pm.addRecords(coma);
            if (stateCode == 1) {
              request.setAttribute("message", "新增栏目属性成功");
              if (coma.getId() > 0)
                request.setAttribute("back_url",
                                     "ShowColumn.pfm?id=" +
                                     coma.getId());
            }
            else {
              request.setAttribute("message", "新增栏目属性失败");
              if (coma.getId() > 0)
                      request.setAttribute("back_url",
                                     "ShowColumn.pfm?id=" +
                                     coma.getId());
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
        }
	
	/**
         * 显示站点发布的定义值
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 
         */
        private String showWebSite(Connection conn, HttpServletRequest request) {
          // Loads one site definition by "siteId" for the edit view; a non-numeric id throws, and
          // the view renders without "oneSiteList".
          String next = "ModifySite.view";
          		PublishManager pm = null;
              WebSiteDefineBean wsdBean=new WebSiteDefineBean();

          try {
              pm = PublishManager.getInstance();
              pm.setConnection(conn);
              int site_id = Integer.parseInt(request.getParameter("siteId"));
              wsdBean = pm.getWebSite(site_id);
              request.setAttribute("oneSiteList", wsdBean);

          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
	
	 /**
         * 显示所有站点发布的定义值
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String webSiteDefine(Connection conn, HttpServletRequest request) {
          // Lists every site definition under "allSiteList" for the site list view.
          String next = "ShowSiteList.view";
          PublishManager pm = null;
          ArrayList list=new ArrayList();

          try {
            pm = PublishManager.getInstance();
            pm.setConnection(conn);
            
            list = pm.getSiteDefineValue();
  
            request.setAttribute("allSiteList", list);

          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
    
        /**
         * 进入新增站点页面
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String addWebSite(Connection conn, HttpServletRequest request) {
          // Only routes to the empty new-site form; no parameters are read and the connection is
          // not used.
          return "AddSite.view";
    }
    
        /**
         * 新增站点
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String addSite(Connection conn, HttpServletRequest request) {
          // Creates a site definition from the form; the text fields are stored as received,
          // including null for absent ones.
          String next = "Message.view";
          PublishManager pm = null;
          WebSiteDefineBean wsdBean=new WebSiteDefineBean();

          try {
                  wsdBean.setFtpName(request.getParameter("ftpName"));
                  wsdBean.setFtpAddress(request.getParameter("ftpAddress"));
                  wsdBean.setFtpType(request.getParameter("ftpType"));
                  wsdBean.setFtpPath(request.getParameter("ftpPath"));
                  wsdBean.setFtpUser(request.getParameter("ftpUser"));
                  wsdBean.setFtpPWD(request.getParameter("ftpPWD"));
                  wsdBean.setHomePageTemplate(request.getParameter("homepageTemplate"));
                  wsdBean.setHomePageFileName(request.getParameter("htmlfile"));
                  wsdBean.setHomePageImagePath(request.getParameter("imagePath"));
                  // timeIssue and autoIssue are checkboxes: any submitted value, even an empty
                  // one, gives 1, and absence gives 0.
                  if (request.getParameter("timeIssue")!= null) {
                          wsdBean.setTimeIssue(1);
                  }
                  else {
                          wsdBean.setTimeIssue(0); }
                  if (request.getParameter("autoIssue")!=null) {
                          wsdBean.setAutoIssue(1);
                  }
                  else {
                          wsdBean.setAutoIssue(0); }
                  // The gap fields are set only when StringTools.isInteger accepts them, so a
                  // blank or invalid entry leaves the bean's own value in place rather than
                  // failing the insert.
                  if (StringTools.isInteger(request.getParameter("houreGap"))) {
                          wsdBean.setHoureGap(Integer.parseInt(request.getParameter("houreGap")));
                  }
                  if (StringTools.isInteger(request.getParameter("minuteGap"))) {
                          wsdBean.setMinuteGap(Integer.parseInt(request.getParameter("minuteGap")));
                  }
                  
              pm = PublishManager.getInstance();
              pm.setConnection(conn);
              stateCode = pm.addSiteDefine(wsdBean);
              if (stateCode == 1) {
                request.setAttribute("message", "新增站点成功");
                // Both outcomes return to the site list, matched in perform by the
                // case-insensitive "webSiteDefine.pfm" branch.
                request.setAttribute("back_url",
                                     "WebSiteDefine.pfm");
              }
              else {
                request.setAttribute("message", "新增站点失败");
                request.setAttribute("back_url",
                                     "WebSiteDefine.pfm");
              }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
    
        /**
         * 修改站点的参数值
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 
         */
        private String modifyWebSite(Connection conn, HttpServletRequest request) {
          // Same field mapping as addSite, but siteId is parsed first, so a non-numeric id aborts
          // before any field is set or any update is tried.
          String next = "Message.view";
          PublishManager pm = null;
          WebSiteDefineBean wsdBean=new WebSiteDefineBean();

          try {
                  wsdBean.setId(Integer.parseInt(request.getParameter("siteId")));
                  wsdBean.setFtpName(request.getParameter("ftpName"));
                  wsdBean.setFtpAddress(request.getParameter("ftpAddress"));
                  wsdBean.setFtpType(request.getParameter("ftpType"));
                  wsdBean.setFtpPath(request.getParameter("ftpPath"));
                  wsdBean.setFtpUser(request.getParameter("ftpUser"));
                  wsdBean.setFtpPWD(request.getParameter("ftpPWD"));
                  wsdBean.setHomePageTemplate(request.getParameter("homepageTemplate"));
                  wsdBean.setHomePageFileName(request.getParameter("htmlfile"));
                  wsdBean.setHomePageImagePath(request.getParameter("imagePath"));
                  if (request.getParameter("timeIssue")!= null) {
                          wsdBean.setTimeIssue(1);
                  }
                  else {
                          wsdBean.setTimeIssue(0); }
                  if (request.getParameter("autoIssue")!=null) {
                          wsdBean.setAutoIssue(1);
                  }
                  else {
                          wsdBean.setAutoIssue(0); }
                  if (StringTools.isInteger(request.getParameter("houreGap"))) {
                          wsdBean.setHoureGap(Integer.parseInt(request.getParameter("houreGap")));
                  }
                  if (StringTools.isInteger(request.getParameter("minuteGap"))) {
                          wsdBean.setMinuteGap(Integer.parseInt(request.getParameter("minuteGap")));
                  }

              pm = PublishManager.getInstance();
              pm.setConnection(conn);
              stateCode = pm.modifySiteDefine(wsdBean);
              // On success the back link is set without checking the id; on failure it is offered
              // only for a positive id.
              if (stateCode == 1) {
                request.setAttribute("message", "修改站点成功");
                request.setAttribute("back_url",
                                     "ShowWebSite.pfm?siteId="+wsdBean.getId());
              }
              else {
                request.setAttribute("message", "修改站点失败");
                if (wsdBean.getId() > 0)
                  request.setAttribute("back_url",
                                       "ShowWebSite.pfm?siteId="+wsdBean.getId());
              }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
	
        	/**
         * 删除站点的参数值
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String delSite(Connection conn, HttpServletRequest request) {
          // The site id is passed to delSite as the raw parameter string, without parsing it here.
          String next = "Message.view";
          try {
            String site_Id = request.getParameter("siteId");
            PublishManager pm = PublishManager.getInstance();
            pm.setConnection(conn);
            stateCode = pm.delSite(site_Id);
            if (stateCode == 1) {
              request.setAttribute("message", "删除站点成功");
              request.setAttribute("back_url",
                                   "WebSiteDefine.pfm" );
            }
            else {
              request.setAttribute("message", "删除站点失败");
              request.setAttribute("back_url",
                                       "WebSiteDefine.pfm");
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
	 /**
	  * Defaults are page 1 and site 0. Both parses share one try, so a bad page number also skips
	  * the site id: pageNumber "x" with siteId "4" asks for page 1 of site 0.
	  */
	 private PageObjectBean getToolKitPage(Connection conn, HttpServletRequest request, String pageNumber,String siteId) {
      PublishManager pm = PublishManager.getInstance();
        pm.setConnection(conn);
        int currentPage=1;
        int Id=0;
        try {
          if (pageNumber != null && !"".equals(pageNumber))
            currentPage = Integer.parseInt(pageNumber, 10);
          if (siteId != null && !"".equals(siteId))
            Id = Integer.parseInt(siteId);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      // Called outside the try, so any exception from getToolKitPage reaches the catch in perform.
      return pm.getToolKitPage(currentPage,Id);
    }
	
	/**
         * 获取工具箱所属网站的值
         * @param conn java.sql.Connection
         * @param request HttpServletRequest
         * @return String 目的页
         */
        private String toolkitDefine(Connection conn, HttpServletRequest request) {
          // Builds the same kind of JavaScript tree as columnDefine, but from site definitions,
          // each hung directly under the root as [id,0,"name"].
          String next = "ToolKitDefine.view";
          StringBuffer bufOrgJsTree = new StringBuffer();
          String check = "";
          try {
            bufOrgJsTree.append("[");
            bufOrgJsTree.append("0,");
            bufOrgJsTree.append("-1,");
            bufOrgJsTree.append("\"站点列表\"");
            bufOrgJsTree.append("]");
            PublishManager pm = PublishManager.getInstance();
            pm.setConnection(conn);
            TreeMap tp = pm.getAllSiteName();
            if (tp != null && tp.size() > 0) {
              Set set = tp.keySet();
              Iterator it = set.iterator();
              while (it.hasNext()) {
                if (bufOrgJsTree.length() > 0) bufOrgJsTree.append(",");
                bufOrgJsTree.append("[");
                WebSiteDefineBean wd = (WebSiteDefineBean)tp.get(it.next());
                if (check.equals("")) {
                  // Each site adds its id followed by 0 to check, e.g. sites 3 and 8 give ",3,0,"
                  // and then ",3,0,8,0,".
                  check = "," + wd.getId() + ",0,";
                }
                else {
                  // Testing ",id," skips a site id that is already listed.
                  if (check.indexOf("," + wd.getId() + ",") == -1) {
                    check = check + wd.getId() + ",0,";
                  }
                }
                bufOrgJsTree.append(wd.getId() + ",0,");
               // The site's FTP name is used as the node label, escaped for a JavaScript string
               // literal.
               bufOrgJsTree.append("\"" + escapeJsString(wd.getFtpName()) + "\"");
                bufOrgJsTree.append("]");
              }
            }
            if (bufOrgJsTree.length() > 0) {
              bufOrgJsTree.insert(0, "[").append("]");
              request.setAttribute("check", check);
              request.setAttribute("orgTree", bufOrgJsTree.toString()); }
          } catch (Exception ex) {
            request.setAttribute("message", "获取资源信息不成功");
            // Unlike columnDefine, a failure here goes to the generic message view instead of the
            // tree page.
            next = "Message.view";
            ex.printStackTrace();
          }
          return next;
    }
    
    /**
     * Prepares the new-toolkit form with one option per site, e.g. id 3 named A&B gives <option
     * value="3">A&amp;B</option>, stored as "allSiteName".
     */
    private String addWebToolkitList(Connection conn, HttpServletRequest request) {
          String next = "AddToolKit.view";
          PublishManager pm = null;
          ArrayList list=new ArrayList();
          StringBuffer sb=new StringBuffer();

          try {
            pm = PublishManager.getInstance();
            pm.setConnection(conn);
            
            list = pm.getSiteDefineValue();
            WebSiteDefineBean wsdBean=null;
            // The list comes from the same call as webSiteDefine, so the options follow the order
            // in which getSiteDefineValue returns the sites.
            for (int i=0;i<list.size();i++) {
            	wsdBean=(WebSiteDefineBean)list.get(i);
            	sb.append("<option value=\"").append(wsdBean.getId()).append("\">").append(escapeHtml(wsdBean.getFtpName())).append("</option>");
            }
            request.setAttribute("allSiteName", sb.toString());

          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
    
    /**
     * belongsSite is parsed before the manager is called, so a missing or non-numeric value throws
     * and nothing is added or reported.
     */
    private String addToolkitList(Connection conn, HttpServletRequest request) {
          String next = "Message.view";
          ToolkitDefineBean tdBean= new ToolkitDefineBean();

          try {
                  tdBean.setToolKitName(request.getParameter("toolKitName"));
                  tdBean.setSiteId(Integer.parseInt(request.getParameter("belongsSite")));
                  tdBean.setQueryURL(request.getParameter("queryURL"));
                  tdBean.setCondition(request.getParameter("condition"));
                  
              PublishManager pm = PublishManager.getInstance();
              pm.setConnection(conn);
              // A name already in use is not added again and is reported as a failure; otherwise
              // the result of addToolKit decides the message shown.
              stateCode = pm.isToolKitName(request.getParameter("toolKitName")) > 0 ? 0 : pm.addToolKit(tdBean);
              // Both outcomes link back to the toolkit list of the site the toolkit was meant for.
              if (stateCode == 1) {
                request.setAttribute("message", "新增工具箱成功");
                request.setAttribute("back_url",
                                     "ShowToolKitList.pfm?siteId="+tdBean.getSiteId());
              }
              else {
                request.setAttribute("message", "新增工具箱失败");
                request.setAttribute("back_url",
                                     "ShowToolKitList.pfm?siteId="+tdBean.getSiteId());
              }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
    
	/**
	 * Loads one toolkit by "Id" and builds the site options for its edit form, marking the
	 * toolkit's own site, e.g. <option value=3 selected>Name</option> when its siteId is 3.
	 */
	private String queryToolkit(Connection conn, HttpServletRequest request) {
          String next = "ModifyToolKit.view";
          ToolkitDefineBean tdBean= new ToolkitDefineBean();
          ArrayList list=new ArrayList();
          StringBuffer sb=new StringBuffer();

          try {
            PublishManager pm = PublishManager.getInstance();
            pm.setConnection(conn);

            int toolkit_Id = Integer.parseInt(request.getParameter("Id"));
            tdBean = pm.getToolKit(toolkit_Id);
            request.setAttribute("OneToolKit", tdBean);
              list = pm.getSiteDefineValue();
              for (int i=0;i<list.size();i++) {
                  WebSiteDefineBean wsdBean=(WebSiteDefineBean)list.get(i);
                  sb.append("<option value="+wsdBean.getId());
              	// Only the option whose id equals the toolkit's siteId gets "selected", so the
              	// form shows the current owning site.
              	if (tdBean.getSiteId()==wsdBean.getId()) {
              		sb.append(" selected");
              	}
              	sb.append(">");
              	sb.append(escapeHtml(wsdBean.getFtpName())).append("</option>");
              }
              request.setAttribute("ToolKitName", sb.toString());

          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
    
        /**
         * Updates a toolkit; Id and belongsSite must both be integers, or the exception skips the
         * update and leaves Message.view with no message.
         */
        private String modifyToolkitList(Connection conn, HttpServletRequest request) {
          String next = "Message.view";
          ToolkitDefineBean tdBean= new ToolkitDefineBean();

          try {
                  tdBean.setId(Integer.parseInt(request.getParameter("Id")));
                  tdBean.setToolKitName(request.getParameter("toolKitName"));
                  tdBean.setSiteId(Integer.parseInt(request.getParameter("belongsSite")));
                  tdBean.setQueryURL(request.getParameter("queryURL"));
                  tdBean.setCondition(request.getParameter("condition"));
                  
              PublishManager pm = PublishManager.getInstance();
              pm.setConnection(conn);
              // Success is code 1, and the back link uses the submitted site, which may differ
              // from the toolkit's previous one.
              stateCode = pm.modifyToolKit(tdBean);
              if (stateCode == 1) {
                request.setAttribute("message", "修改工具箱成功");
                request.setAttribute("back_url",
                                     "ShowToolKitList.pfm?siteId="+tdBean.getSiteId());
              }
              else {
                request.setAttribute("message", "修改工具箱失败");
                request.setAttribute("back_url",
                                     "ShowToolKitList.pfm?siteId="+tdBean.getSiteId());
              }

          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }
    
    /**
     * The delete runs before siteId is parsed, so a missing or non-numeric siteId still deletes
     * the toolkit but leaves no message or back link.
     */
    private String delToolkitList(Connection conn, HttpServletRequest request) {
          String next = "Message.view";
          try {
            String toolkit_Id = request.getParameter("Id");
            PublishManager pm = PublishManager.getInstance();
            pm.setConnection(conn);
            // The toolkit id is handed over as the raw parameter string, as delSite does for
            // sites.
            stateCode = pm.delToolKit(toolkit_Id);
            int delId=Integer.parseInt(request.getParameter("siteId"));
              
              if (stateCode == 1) {
                request.setAttribute("message", "删除工具箱成功");
                request.setAttribute("back_url",
              "ShowToolKitList.pfm?siteId="+ delId);
              }
              else {
                request.setAttribute("message", "删除工具箱失败");
                request.setAttribute("back_url",
                                     "ShowToolKitList.pfm?siteId="+delId);
              }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return next;
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b"c gives a&lt;b&quot;c;
     * null comes back as null, and all other characters are copied unchanged.
     */
    private static String escapeHtml(String s) {
      if (s == null) return null;
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        switch (ch) {
          case '&': out.append("&amp;"); break;
          case '<': out.append("&lt;"); break;
          case '>': out.append("&gt;"); break;
          case '"': out.append("&quot;"); break;
          case '\'': out.append("&#39;"); break;
          default: out.append(ch);
        }
      }
      return out.toString();
    }

    private static String escapeJsString(String s) {
      if (s == null) return null;
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        // Covers quotes and backslash, control characters below 0x20, and U+2028/U+2029, which
        // JavaScript treats as line breaks. Angle brackets and ampersands are escaped too, so the
        // literal contains none of them raw when written into an HTML page.
        if (ch == '\\' || ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '&'
            || ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
          String h = Integer.toHexString(ch);
          out.append("\\u");
          for (int k = h.length(); k < 4; k++) out.append('0');
          out.append(h);
        }
        else {
          out.append(ch);
        }
      }
      return out.toString();
    }
}
