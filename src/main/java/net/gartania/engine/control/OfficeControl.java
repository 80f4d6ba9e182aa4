/*
 * Renders and manages a form's list of attached office documents, all linked to one parent guid
 * read from the form field named by mguid. In doView the component works out the access level,
 * builds the create/upload links in edit mode, and seeds a new parent guid when the field is
 * empty. When a guid already exists it queries OfficeControl_sys and renders the rows through a
 * compiled data-list unit from ObjectCache. getFormatValue turns selected columns into links.
 * doPost marks the current user's documents for that guid with FileStatus '1' when a form action
 * is submitted. getCompileTopHtml includes the client script once per template.
 */
package net.gartania.engine.control;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.call.CommonDataProcess;
import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * <p>Office控件（系统新增或编辑表单时使用）</p>
 *
 */
public class OfficeControl extends BaseComponent implements I_Compile {

	/**
	 * Each row holds a sequence number, a label, the selected column expression and a type.
	 * Entries in listView refer to rows by the first column. getResult selects column [2] as
	 * "f"+number, so row "5" selects a constant and later renders as the delete link.
	 */
	public final static String[][] OFFICE_FIELD = new String[][]{
		{"1", "文档名称", "DocumentTitle", "Varchar(255)"},
		{"2", "文件大小", "DocumentFileSize", "Varchar(255)"},
		{"3", "上传人", "UserId", "Varchar(30)"},
		{"4", "上传时间", "SubmitTime", "LongDate"},
		{"5", "操作", "'1'", "Varchar(50)"}
	};

	/**
	 * The form context keeps this field's value under "F_"+mguid, and that value is the parent
	 * guid shared by all linked documents.
	 */
	private String mguid=null;  //主字段引用
  private int unitId=-1;
  private String method=null;
	/**
	 * Set by doView: 1 means view and 2 means edit, while 0 is used when no permit is granted.
	 * getOtherScriptCode also emits this value to the page script, so doView must run first.
	 */
	private int accessRight=0;
	private String listView=null;
  private String dateFormat=null;

  /**
   * Set by getResult to the number of listView entries. Loop fields at or beyond this index print
   * a blank, which keeps the trailing guid and status columns out of the output.
   */
  private int fieldCount=0;

	public OfficeControl() {
		super();
	}

	/**
	 * A unitId that is not an integer stays -1, and a blank method defaults to "0". When a file
	 * upload is present, its request is kept so that getRequestValue reads multipart parameters.
	 */
	protected void doInitAttribute(String attrs) throws Exception {
	  mguid = this.getAttribute("mguid");
		method = this.getAttribute("method");
		listView = this.getAttribute("listView");
		String _unitId = this.getAttribute("unitId");
		if(StringTools.isInteger(_unitId)){
			unitId = Integer.parseInt(_unitId);
		}
		if(StringTools.isBlankStr(method)){
		  method="0";
		}
		if(fileUpload!=null){
			upRequest = fileUpload.getRequest();
		}
	}

  private String operateName = null;
	private String userName=null;
	public String doView(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String guid=null;
    Operator op = (Operator)request.getSession().getAttribute("user_Info");
		userName=op==null?"":op.getUserName();
   	// With no configured permission, method "0" gives view (1) and any other method gives edit
   	// (2). Otherwise the permit decides, and a null request or a permit of 0 both give 0.
   	if( permission == null || permission.equals("")) { //如果系统定义是权限为空,则根据编辑类型赋权限
     	if( "0".equals(method)) {
     	   accessRight = 1;
      } else {
    	   accessRight = 2;
      }
   	} else {
      if( request == null || this.getPermitAccess(request) == 0 ) {
        accessRight = 0;
      } else {
        accessRight = this.getPermitAccess(request);
      }
    }
		if( accessRight==1 ) {  //查看方式
			  operateName = "显示";
		} else if( accessRight==2 ) { //编辑方式
			  operateName = "编辑";
		}

		// Fails the whole view if the linked form field is missing from the template.
		TemplateField tField = this.templatePara.getTemplate().getFieldByName(mguid);
		if (tField == null) {
			System.out.println("模板[ID:" + templatePara.getTemplate().getTemp_Id()
					+ "]Office文档部件[" + cnName+"]关联的表单元素["+mguid+"]不存在");
			throw new Exception("系统定义错误,关联的表单元素不存在");
		}
    Object fieldValue = this.templatePara.getContext().get(
        "F_" +mguid);
		if(fieldValue!=null){
      if (fieldValue instanceof FieldDataTypeValue) {
        guid = String.valueOf( ( (FieldDataTypeValue) fieldValue).getValue());
      } else {
        guid = String.valueOf(fieldValue);
      }
    }

		// In edit mode the links carry the existing guid or a freshly generated one. That way
		// documents created before the first save already share the guid that the form will store.
		if(accessRight==2){
      String _guid = null;
      if(guid==null||guid.equals("")){
        _guid = new GUID().toString();
      } else {
        _guid = guid;
      }
      String tempId = "&tid="+templatePara.getTemplate().getTemp_Id();
			addWordStr="<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))" +
					"showFileEditPage('office/editoffice.jsp?fileType=word&pguid="+_guid+tempId+"',900,900);\">创建新word文档</a>";
			addExcelStr="<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))" +
					"showFileEditPage('office/editoffice.jsp?fileType=excel&pguid="+_guid+tempId+"',900,900);\">创建新excel文档</a>";
			importFile="<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))" +
					"iframeEdit('office/showupload.jsp?pguid="+_guid+tempId+"', 400, 200, false);\">上载文件</a>";
			this.templatePara.getContext().put("_word_",addWordStr);
			this.templatePara.getContext().put("_excel_",addExcelStr);
			this.templatePara.getContext().put("_file_",importFile);

			if(guid==null||guid.equals("")){ //唯一ID
			  FieldDataTypeValue dtValue = new FieldDataTypeValue();
				dtValue.setDataType(I_DbConstant.TYPE_CHAR);
				dtValue.setValue(_guid);
        // The new guid goes into the context under the add-field alias when the template uses
        // mixed access or the edit type is 0, and under the regular alias otherwise. Dots become
        // underscores, so "t.f" is stored as "t_f".
        boolean isDataFromInit = templatePara.getTemplate().getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED ||
            this.templatePara.getEditType() == 0;
        if(isDataFromInit){
				  tField.clearInitMethod();
				  this.templatePara.getContext().put(tField.getAddFieldAlias().replace('.', '_'), dtValue);
        } else {
          this.templatePara.getContext().put(tField.getFieldAlias().replace('.', '_'), dtValue);
        }
      }
    } else {
    	addWordStr="";
    	addExcelStr="";
			importFile="";
    }

    // Returns null when there is no stored guid yet, so a new record shows no list, only the
    // links.
    if(guid!=null&&!guid.equals("")){
      ArrayList result = getResult();
    	return showResultByUnit(result).toString();
    }
    return null;
	}

	/**
	 * Builds one SELECT from listView, e.g. "1;4,yyyy-MM-dd" gives "select DocumentTitle as
	 * f1,SubmitTime as f4,guid as g,...", filtered by the parent guid and ordered by upload time.
	 * All rows are fetched in a single query.
	 */
	private ArrayList getResult() throws Exception {
    String guid = null;
    Object fieldValue = this.templatePara.getContext().get(
        "F_" +mguid);
    if(fieldValue!=null){
      if (fieldValue instanceof FieldDataTypeValue) {
        guid = String.valueOf( ( (FieldDataTypeValue) fieldValue).getValue());
      } else {
        guid = String.valueOf(fieldValue);
      }
    }
    StringBuffer sql = new StringBuffer("select ");

		String[] temp = listView.split(";");
		this.fieldCount = temp.length;

    int pos=-1;
    for(int i=0;i<temp.length;i++){
    	if(i>0) sql.append(",");
    	// A date entry has the form "4,<format>". The text after the last comma becomes dateFormat
    	// and the entry is cut to "4" before lookup, so "4,yyyy-MM-dd" gives the format
    	// "yyyy-MM-dd".
    	if(temp[i].startsWith(OFFICE_FIELD[3][0]+",")){ //时间格式
        pos = temp[i].lastIndexOf(",");
        this.dateFormat = temp[i].substring(pos+1);
        pos = temp[i].indexOf(",");
        temp[i] = temp[i].substring(0,pos);
    	}
    	int index = findIndex(temp[i]);
      sql.append(OFFICE_FIELD[index][2]).append(" as f").append(OFFICE_FIELD[index][0]);
    }
    // escape quotes so the value cannot break out of the SQL literal
    sql.append(",guid as g,pguid as p,UserId as UID,DocumentType as dType,FileStatus as status from OfficeControl_sys where PGuid='")
    .append(guid == null ? null : guid.replace("'", "''")).append("' order by SubmitTime");
    PageObjectBean pob = CommonDataProcess.getQueryResultBySql(sql.toString(), -1, 1);
    return (ArrayList) pob.getListObject();
  }

  /**
   * Throws for a sequence number that is not in OFFICE_FIELD, so an unknown listView entry aborts
   * the query.
   */
  private int findIndex(String index) throws Exception{
    for(int i=0;i<OFFICE_FIELD.length;i++){
      if(OFFICE_FIELD[i][0].equals(index)){
        return i;
      }
    }
    throw new Exception("错误的序号");
  }

	/**
	 * Emits the unit's first tokens, then the loop tokens once per row, then pads any partly
	 * filled row group, then emits the last tokens. A missing or uncompiled unit yields a red
	 * inline error and is not thrown.
	 */
	private StringBuffer showResultByUnit(ArrayList listResult) throws Exception{
    String tempConfig = null;
    if(templatePara!=null&&templatePara.getTemplate()!=null){
    	tempConfig = templatePara.getTemplate().getTempConfig();
    }
    ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
    DataListHtmlUnit listUnit = (DataListHtmlUnit)cache.getHtmlUnit(unitId);

    ArrayList _list=null;
    StringBuffer content=new StringBuffer();
    int index = 0;
    if (listUnit == null) {
      content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
			System.out.println("表单运行错误：模板[ID:"+templatePara.getTemplate().getTemp_Id()
					+ "]Office文档部件["+cnName+"]对应的数据列表单元不存在");
      return content;
    }
    if (listUnit.getState() == 0) {
      content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(listUnit.getUnitName()).append("</b>]未编译</font>");
			System.out.println("表单运行错误：模板[ID:"+templatePara.getTemplate().getTemp_Id()
					+ "]Office文档部件["+cnName+"]对应的数据列表单元未编译");
      return content;
    }

    if (listUnit.getFirstToken() != null) {
      _list = listUnit.getFirstToken();
      for (int x = 0; x < _list.size(); x++) {
        NodeUnit node = (NodeUnit) _list.get(x);
        switch (node.getType()) {
          case I_CustomConstant.CUSTOM_TYPE_HTML:
            content.append(node.getValue());
            break;
          case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
            content.append(getVariableValue(node.getValue(),listResult,x));
            break;
        }
      }
    }

    int fieldPos=0;
		int cycleRow = 1;  //nextCount
    rows:
    for(int i=0;listResult!=null&&i<listResult.size();i++){
      if (listUnit.getLoopToken() != null) {
        fieldPos = 0;
        DataLineObject lineObj = (DataLineObject) listResult.get(i);
        _list = listUnit.getLoopToken();
        for (int x = 0; x < _list.size(); x++) {
          NodeUnit node = (NodeUnit) _list.get(x);
          switch (node.getType()) {
            case I_CustomConstant.CUSTOM_TYPE_HTML:
              content.append(node.getValue());
              break;
            case I_CustomConstant.CUSTOM_TYPE_FIELD:
              // node.getIndex(fieldPos) maps the nth field token of the loop to a column of the
              // row. Indexes past the row length or past fieldCount print a blank.
              index = node.getIndex(fieldPos);
							if (index >= lineObj.length()) {
								content.append("&nbsp;");
								break;
							}
              if(index<this.fieldCount){
                content.append(getFormatValue(lineObj.get(index)));
              } else {
                content.append("&nbsp;");
              }
              fieldPos++;
              break;
            case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
              // v_no prints the 1-based row number.
              if (node.getValue().equalsIgnoreCase("v_no")) {
                content.append(i + 1);
                break;
              }
              content.append(getVariableValue(node.getValue(), listResult, i));
              break;
            // A NEXT token moves to the following row inside the same loop pass, so one pass can
            // lay out several records side by side. cycleRow counts the records placed in the
            // current group and resets to 1 when it reaches nextCount. When rows run out, the
            // outer loop ends.
            case I_CustomConstant.CUSTOM_TYPE_NEXT:
            	i++;
              if(i>=listResult.size()){
								cycleRow++;
                break rows;
              }
              fieldPos = 0;
              lineObj = (DataLineObject) listResult.get(i);
							cycleRow++;
							if(cycleRow==listUnit.getNextCount()){
								cycleRow=1;
							}
              break;
            case 100:
							content.append(node.getValue());
              break;
          }
        }
      }
    }

		// If the last group stopped part way (cycleRow > 1), the code appends
		// getPureNextUnit(cycleRow-1) for each cycleRow up to nextCount. With nextCount 3 and
		// cycleRow 2, units 1 and 2 are appended.
		if(listUnit.getNextCount()>1){
			if(cycleRow>1){
				while(cycleRow<=listUnit.getNextCount()){
					content.append(listUnit.getPureNextUnit(cycleRow-1));
					cycleRow++;
				}
      }
    }

    if (listUnit.getLastToken() != null) {
      _list = listUnit.getLastToken();
      for (int x = 0; x < _list.size(); x++) {
        NodeUnit node = (NodeUnit) _list.get(x);
        switch (node.getType()) {
          case I_CustomConstant.CUSTOM_TYPE_HTML:
            content.append(node.getValue());
            break;
          case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
            content.append(getVariableValue(node.getValue(),listResult,1));
            break;
        }
      }
    }
    return content;
	}

  private String getFormatValue(FieldDataObject fieldObject) throws Exception {
    Object fieldValue = fieldObject.getFieldValue();
    String fieldName=fieldObject.getFieldName();
    // Timestamps use the format parsed from listView, which is null if no date entry had one.
    if (fieldValue instanceof java.sql.Timestamp) {
      return StringTools.getDateByFormat( (java.sql.Timestamp) fieldValue, this.dateFormat);
    }
		if(fieldName.equals("f1")){
      DataLineObject parent = fieldObject.getParent();
 			// The row ends with the five columns appended in getResult, so length-5 is guid,
 			// length-3 is UID, length-2 is dType and length-1 is status. With two listView fields,
 			// guid sits at index 2.
 			String guid=parent.get(parent.length()-5).getString();
			String dtype=parent.get(parent.length()-2).getString();
			// Word and Excel documents open in the editor, except when method is "3" or "4", where
			// they open read-only like any other file type.
			if("Excel.Sheet".equals(dtype)||"Word.Document".equals(dtype)){
				if(method.equals("4")||method.equals("3")){
					return "<a target=\"_blank\" href=\"office/showfile.jsp?guid="+guid+"\">"+StringTools.toHtmlString(String.valueOf(fieldValue))+"</a>";
				} else {
					return "<a href=\"javascript:showFileEditPage('office/editoffice.jsp?guid="+guid+"',900,800);\">"+StringTools.toHtmlString(String.valueOf(fieldValue))+"</a>";
				}
			} else {
				return "<a target=\"_blank\" href=\"office/showfile.jsp?guid="+guid+"\">"+StringTools.toHtmlString(String.valueOf(fieldValue))+"</a>";
			}
		}
		if(fieldName.equals("f5")){
      DataLineObject parent = fieldObject.getParent();
			String delStr=null;
			String guid=parent.get(parent.length()-5).getString();
			String userId=parent.get(parent.length()-3).getString();
			String status=parent.get(parent.length()-1).getString();
			// A delete link needs edit access. It is then shown for method "1", or for methods "2"
			// and "4" when the current user is the uploader.
			if(accessRight==2&&(method.equals("1") ||
				 ((method.equals("2")||method.equals("4"))&&userName.equals(userId)))){
				delStr ="<a href=\"javascript:\" onclick=\"if(confirm('确认删除吗？'))window.open('office/rfile.jsp?guid="+guid+"','_blank','left='+ window.event.x + ',top='+ window.event.y + ',width=10px,height=10px')\">删除</a>";
			}
			if(delStr==null) delStr = "&nbsp;";
			return delStr;
		}
    if (fieldName.equals("f2")) {
      // Column f2 is read as a long and formatted by AttachmentComponent.convetSize.
      return AttachmentComponent.convetSize(fieldObject.getLong());
    }
    return StringTools.toHtmlString(String.valueOf(fieldValue));
  }

	private String addWordStr=null,addExcelStr=null,importFile=null;

	/**
	 * The list-unit variables V_addword, V_addexcel and V_addfile return the links built in
	 * doView, which are empty outside edit mode. Other names are looked up in the template
	 * context. The line argument is not used.
	 */
	private Object getVariableValue(String value,ArrayList listResult,int line) throws Exception{
		if( value.equalsIgnoreCase("V_addword") ){ //创建新word文档
			return addWordStr;
		}
		if( value.equalsIgnoreCase("V_addexcel") ){ //创建新excel文档
			return addExcelStr;
		}
		if( value.equalsIgnoreCase("V_addfile") ){ //上载文件
			return importFile;
		}
    return this.getTemplatePara().getContext().get(value);
	}

	private UpRequest upRequest = null;
	public String getRequestValue(HttpServletRequest request, String fieldName){
		if(upRequest!=null){
			return upRequest.getParameter(fieldName);
		} else {
			return request.getParameter(fieldName);
		}
	}
	/**
	 * For a real action (not "$END") with a guid posted under the mguid field name, the update
	 * touches only rows uploaded by the session user. It needs a logged-in Operator and the
	 * inherited connection.
	 */
	public void doPost(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(this.templatePara.getEditType() == 2){
			templatePara.getTemplate().getFieldByName(mguid);
		} else {
			String actionName = (String) templatePara.getContext().get("__ACTION_NAME__");
      if (actionName != null && !"$END".equals(actionName)) {
       	String guid = this.getRequestValue(request,mguid);
				if(!StringTools.isBlankStr(guid)){
					Operator op = (Operator)request.getSession().getAttribute("user_Info");
        	String sql = "Update OfficeControl_sys set FileStatus='1' where PGuid=? and UserId=?";
					PreparedStatement ps = conn.prepareStatement(sql);
					try {
						ps.setString(1,guid);
						ps.setString(2,op.getUserName());
						ps.execute();
					} finally {
						ConnectionManager.close(ps);
					}
				}
			}
		}
	}

	/**
	 * Emits page functions that return the access level and the main field alias. When a task
	 * instance id is present in the context, the alias is emitted as an empty string. Errors are
	 * swallowed, which leaves ins null.
	 */
	public String getOtherScriptCode() {
		String ins=null;
    try {
      ins = (String) this.templatePara.getContext().get("_TASK_INSTANCE_ID_");
    	if(ins!=null){
        ins = "";
      } else {
        ins = this.getMainFieldAlias();
      }
		} catch(Exception e){
		}
     return "function _getOfficePermit(){return "+accessRight+"}; function _getMainAlias(){return \""+ins+"\"}";
	}

  private String getMainFieldAlias(){
    String mainField = this.mguid;
    Template template = this.templatePara.getTemplate();
    if(template.getFieldByName(mainField)==null){
    	return null;
    }

    return template.getFieldByName(mainField).getFieldAlias();
  }

	public String getValidJavaScript(HashMap components) throws Exception{
		return "";
	}

	/**
	 * Fails compilation if the linked field is absent. The "office_js" key in the shared map
	 * ensures the script tag is emitted only once per template.
	 */
	public String getCompileTopHtml(HashMap components) throws Exception{
    if(!CompileMediator.isExitTemplateField(mguid,components))
    	throw new Exception("Office文档部件["+cnName+"]关联的表单元素["+mguid+"]不存在");
      CompileMediator.changeTempFieldInitValue(mguid,components,"form.xxxxxx");
      if(!components.containsKey("office_js")){
      	components.put("office_js","office_js");
      	return "<script language=\"JavaScript\" src=\"sinc/officecontrol.js\"></script>";
      }
		return "";
	}

	public String getCompileTailHtml(HashMap components) throws Exception{
		return "";
	}

	public String getCompileAlertMessage(){
		return null;
	}

	public int getFormEncodingType() {
		return 0;
	}

	public String getFormElements(HashMap components) throws Exception {
		return "";
	}
}
