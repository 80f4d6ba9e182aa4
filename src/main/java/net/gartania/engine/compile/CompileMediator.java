/*
 * Builds the HTML and JavaScript that a variable-length table input component needs on an
 * edit-type template page. It also offers static helpers that read or adjust the A_TemplateParser
 * stored under the "templateParser" key of a shared variables map. getUnfixCompileTopHtml is the
 * entry point: it checks the template type and scans the control styles, then takes per-row
 * validation code from getUnfixTableValidJs and prepends the code-list and calendar includes from
 * getUnfixTableCodeHtml. Control styles and list-object fields are matched by array position, so
 * the two must line up. Marker keys written into the same map keep shared scripts from being
 * emitted twice on one page.
 */
package net.gartania.engine.compile;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.common.SystemCodeParser;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.control.unit.ControlStyle;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Tools;

/**
 * <p>Description:解析处理不定长表格定义，动态生成用户输入界面</p>
 *
 */

public class CompileMediator extends A_DbManager
{
   public CompileMediator() {}
   
   /**关闭连接*/
   public void close()
   {
      // Releases the connection held by the A_DbManager base class; getUnfixCompileTopHtml calls
      // this in its finally block.
      ConnectionManager.close(conn);
   }
   
   /**验证变量中的TemplateParser对象，判断当前模板的编译模式是否为编辑模式，检查是否使用不定长数据处理部件
    *@param components
    *@throws java.lang.Exception*/
   private static void valid(HashMap components)
      throws Exception
   {
      // A missing parser passes this check, so only a parser whose access method is not the edit
      // type is rejected.
      A_TemplateParser parser = (A_TemplateParser) components.get("templateParser");
      if(parser != null && parser.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_EDIT)
         throw new Exception("只有编辑类型模板才能使用不定长数据处理部件");
   }
   
   /**验证规定的变量中是否设置和当前模板的编译模式相同
    * @param components 
    * @param templateType 
    * @return
    * @throws java.lang.Exception */
   public static boolean validTemplateType(HashMap components, char templateType)
   throws Exception
{
   A_TemplateParser parser = (A_TemplateParser) components.get("templateParser");
   // True only when a parser is present and its access method equals the requested type; a missing
   // parser always yields false.
   if(parser != null && parser.getAccessMethod() == templateType)
      return true;
   else
      return false;
}
   
   /**检测指定的部件ID的表单签名部件是否已定义
    * @param components 
    * @param comId 
    * @return
    * @throws java.lang.Exception */
   public static boolean isExistComponent(HashMap components, String comId)
      throws Exception
   {
      A_TemplateParser parser = (A_TemplateParser) components.get("templateParser");
      // The template-type check runs before the null check, so a non-edit template throws instead
      // of returning false.
      if(parser != null && parser.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_EDIT)
         throw new Exception("只有编辑类型模板才能使用表单签名部件");
      
      // With no parser there are no components to search.
      if(parser == null)
         return false;
      ComponentData cData = null;
      Enumeration enums = parser.getComponentNames();
      while(enums.hasMoreElements())
      {
         String id = (String) enums.nextElement();
         cData = parser.getComponent(id);
         // Compares the component's own id, not the enumerated name, against comId; the first
         // match ends the scan.
         if(cData.getId().equals(comId))
            return true;
      }
      return false;
   }
   
   /**
    *不定长数据处理部件运行前调用，获取不定长数据的录入应用
    * @param components HashMap 变量Map
    * @param style ControlStyle[] 不定长部件中定义的处理模式
    * @param unfix UnFixedTable 不定长部件对象
    * @throws Exception
    * @return 
    */
   public static String getUnfixCompileTopHtml(HashMap components,
         ControlStyle[] style,
         UnFixedTable unfix)
         throws Exception
   {
      CompileMediator cm = null;
      StringBuffer sb = new StringBuffer();
      
      boolean isHaveSelectObject = false;
      boolean isMultipartEncoding = false; //是否启用文件上载的表单编码
      
      // Rejects non-edit templates before any script is built.
      valid(components);
      try
      {
         cm = new CompileMediator();
         //新的不定长数据处理部件中可能参照系统代码，但是系统代码部分在包含文件中有定义，如果重复定义可能导致JS函数重复
         for(int i=0; i<style.length; i++)
         {
            // Only a code-item style shown as a select control needs the initUnfixSelect helper;
            // once found, the flag stays set.
            if(!isHaveSelectObject && style[i].isCodeItem() && style[i].getControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_SELECT)
               isHaveSelectObject = true;
            
            // Any file-upload control switches the component's form to multipart encoding, and
            // this is done only once.
            if(!isMultipartEncoding & style[i].getControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE)
            {
               unfix.setFormEncodingType(I_TemplateConstant.INT_POST_UPLOAD_MULTIPART);
               isMultipartEncoding = true;
            }
         }
         
         // The "isHaveSelectObject" marker in the shared map stops a second component on the same
         // page from redefining initUnfixSelect.
         if(isHaveSelectObject && !components.containsKey("isHaveSelectObject"))
         {
            sb.append("function initUnfixSelect(id , index, value)\r\n");
            sb.append("{\r\n");
            sb.append("   var o = document.getElementsByName(id);\r\n");
            sb.append("\r\n");
            sb.append("   if(value != \"\" && o != null) o[index].value = value;\r\n");
            sb.append("}\r\n");
            
            components.put("isHaveSelectObject", "isHaveSelectObject");
         }
         
         //生成不定长录入项验证
         sb.append(cm.getUnfixTableValidJs(style, unfix.getListObject(), unfix.getComponentName()));
         
         // Wraps the helper and validation functions in one script block.
         sb.insert(0, "<script language=\"JavaScript\">\r\n<!--\r\n").append("//-->\r\n</script>\r\n");
         
         // Code-list markup and calendar includes are put in front of the script block, so they
         // precede it in the page.
         if(style != null)
            sb.insert(0, cm.getUnfixTableCodeHtml(components, style, unfix.getListObject()));
      }
      catch(Exception ex)
      {
         throw ex;
      }
      finally
      {
         // Always closes the inherited connection, even when building the script fails.
         cm.close();
      }
      return sb.toString();
   }
   
   /**从部件对象中定义的处理样式中选择系统代码和公用代码字段，在PAGEENV参数中添加该代码项信息
    * @param variables
    * @param style
    * @param listObject
    * @throws java.lang.Exception */
   private String getUnfixTableCodeHtml(HashMap variables, ControlStyle[] style,
         ListObject listObject)
         throws Exception
   {
      ArrayList codeList = new ArrayList();
      StringBuffer codeSelector = new StringBuffer();
      //UnFixedTable是否有显示控件时间类型，首先查看是否注册过（避免已在页面定义calendar js控件命名冲突)
      int fType = 0;
      
      if(style != null)
      {
         for(int i=0; i<style.length; i++)
         {
            // listObject.get(i) is the field that style[i] edits; the two are paired by index.
            fType = listObject.get(i).getFieldType();
            //数值和时间类型字段不能使用文件上载编辑模式
            if((fType == I_DbConstant.TYPE_FLOAT ||
                  fType == I_DbConstant.TYPE_INT ||
                  fType == I_DbConstant.TYPE_DATETIME ||
                  fType == I_DbConstant.TYPE_LONG_DATETIME ) &&
                  style[i].getControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE)
               throw new Exception("当前模板定义的不定长数据处理被强制修改，包含的数值和时间类型字段不能对应文件上载编辑模式");
            
            // A sequence field may only be bound to an integer or character column; any other type
            // aborts compilation.
            if(style[i].isSequenceField() && listObject.get(i).getFieldType() != I_DbConstant.TYPE_INT && listObject.get(i).getFieldType() != I_DbConstant.TYPE_CHAR)
               throw new Exception("顺序字段必须为整型或字符型");

            //如果录入定义是选择数据列表并引用代码项，则进行代码列表初始化
            if(style[i].isCodeItem() && style[i].getControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT)
            {
               String codeItem = style[i].getCodeItem();
               if(style[i].isSystemCodeItem())
               {
                  // A system code item whose SystemCodeParser type is 1 needs calendar.js, and the
                  // "calendar_javascript" marker makes sure it is included once per page.
                  if(new SystemCodeParser().getSystemCodeType(style[i].getCodeItem()) == 1 && !variables.containsKey("calendar_javascript"))
                  {
                     codeSelector.append("<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
                     variables.put("calendar_javascript" , "calendar_javascript");
                  }
               }
               else if(!variables.containsKey(codeItem))
               {
                  codeList.add(codeItem);
               }
            }
         }  
      }
      
      if(codeList.size() > 0)
      {
         Connection _conn = null;
         try
         {
            // A separate connection is opened just for building the code-list XML and is closed in
            // the finally block.
            _conn = ConnectionManager.getInstance().getConnection();
            TemplateDefineManager tdm = TemplateDefineManager.getInstance();
            tdm.setConnection(_conn);
            
            codeSelector.append(tdm.makeAssisInputXml(codeList, variables));
         }
         catch(Exception ex)
         {
            // Failures here are only printed, so the method still returns whatever includes were
            // gathered, without the code-list XML.
            ex.printStackTrace();
         }
         finally
         {
            ConnectionManager.close(_conn);
         }
      }
      
      return codeSelector.toString();
   }
   
   /**获取录入项中不定长数据录入类型中的验证代码
    * @param style
    * @throws java.lang.Exception
    * @return*/

   public String getUnfixTableValidJs(ControlStyle[] style, ListObject list, String name)
      throws Exception
   {
      StringBuffer sb = new StringBuffer();
      StringBuffer vb = new StringBuffer();
      StringBuffer script = new StringBuffer();
      int x = 0;
      
      HashMap maps = null;
      Connection _conn = null;
      
      try
      {
         _conn = ConnectionManager.getInstance().getConnection();
         TemplateDefineManager tdm = TemplateDefineManager.getInstance();
         tdm.setConnection(_conn);
         // The returned map is keyed by field alias; each value is a String array whose element 0
         // is the database column type and whose element 1 is "0" when the column must be filled.
         maps = tdm.makeUnfixValidInputScript(list.getId());
      }
      catch(Exception ex)
      {
         throw ex;
      }
      finally
      {
         ConnectionManager.close(_conn);
      }
      
      if(style != null)
      {
         // count is taken from the first validated field's element list, which is the number of
         // rows rendered for the table.
         vb.append("    var count = 0;\r\n");

         for(int i=0; i<style.length; i++)
         {
            // Only fields with a control, not a system field, not a sequence field and not a file
            // upload get validation, and every such field must have an entry in the map.
            if(style[i].getControlType() > 0 && !style[i].isSystemField() && !style[i].isSequenceField() && style[i].getControlType() != I_TemplateConstant.QUERY_CONTROL_TYPE_FILE)
            {
               String fieldAlias = list.get(i).getFieldAlias();
               
               String[] temp = (String[]) maps.get(fieldAlias);
               if(temp == null)
                  throw new Exception("查询列表字段[" + list.get(i).getListItemName() + "]对应的数据库字段不存在");
               
               // Element names are the component name plus the alias with dots replaced; for name
               // "u" and alias "a.b" the script reads document.getElementsByName("u_a_b").
               vb.append("    var t").append(x).append(" = document.getElementsByName(\"").append(name).append("_").append(fieldAlias.replace('.', '_')).append("\");\r\n");
               vb.append("    if(count == 0) count = t").append(x).append(".length;\r\n");
               // A code-item text control also has a companion element with a "_code" suffix, and
               // the generated checks read the value from it.
               boolean isCodeItem = list.get(i).isCodeItem() && style[i].getControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT;
               if(isCodeItem)
                  vb.append("    var t").append(x).append("_code = document.getElementsByName(\"").append(name).append("_").append(fieldAlias.replace('.', '_')).append("_code\");\r\n");
               
               String cnName = list.get(i).getListItemName();
               
               String fieldType = temp[0];
               
               // A field is required if either the column definition (element 1 equal to "0") or
               // the control style demands it.
               boolean isMustInput = temp[1] != null && temp[1].equals("0");
               isMustInput |= style[i].isMustInput();
               sb.append(getElementValidString(cnName, x, fieldType, isCodeItem, isMustInput));
               
               if(style[i].getVerify() != null && !style[i].getVerify().equals(""))
               {
                  // The FieldItemValid addresses the current row, as t<x>[i] or t<x>_code[i]; its
                  // must-input flag is never set here, so it only adds the custom verify rules.
                  FieldItemValid valid = new FieldItemValid(isCodeItem ? "t" + x + "_code[i]" : "t" + x + "[i]", cnName, null);
                  valid.setVerify(style[i].getVerify());
                  sb.append("        if(").append(valid.getFormCtrlName()).append(" != null){").append(valid.getValidJavaScript()).append("}\r\n");
               }
               
               // x counts only the validated fields, so t0, t1 and so on can skip style indexes
               // that were filtered out.
               x += 1;
            }
         }
      }
      
      // Produces a function valid_<name>() that declares the element lists, loops over every row
      // index below count and returns true only if no check returned false.
      script.append("function valid_").append(name).append("()\r\n{\r\n").append(vb).append("    for(var i=0; i<count; i++)\r\n    {\r\n").append(sb);
      
      script.append("    }\r\n    return true;\r\n}\r\n");
      return script.toString();
   }
   
   /**获取指定的表单控件内容校验相关JS代码
    * @param theCnName 控件中文名称
    * @param index 在所有控件中的序号
    * @param theType 数据库字段类型
    * @param isCodeItem 是否是公用代码项
    * @param isMustInput 是否是必要输入项目
    * @return*/
   private static String getElementValidString(String theCnName, int index, String theType, boolean isCodeItem, boolean isMustInput)
   {
      // t<index> is the element list declared by getUnfixTableValidJs, and [i] is the row loop
      // variable of the generated function.
      String theCtrlObj = "t" + index + "[i]";
      String strTheValueType = theType.toLowerCase();
      StringBuffer validString = new StringBuffer("");
      String codeItemObject = "";
      int percent = 0;
      String theLength = "";
      
      if(isCodeItem)
         codeItemObject = "t" + index + "_code[i]";
      else
         codeItemObject = "t" + index + "[i]";
      
      // A length is derived only for char, int and float types, found by substring match on the
      // lower-cased type.
      if((strTheValueType.trim().indexOf("char") >= 0) || (strTheValueType.trim().indexOf("int") != -1) || (strTheValueType.trim().indexOf("float") != -1))
      {
         int pos = theType.indexOf("(");
         int pos2;
         if(strTheValueType.trim().indexOf(",") != -1)
         {
            pos2 = theType.indexOf(",");
            // For "float(10,2)" the comma is at 8 and the ")" at 11, so percent becomes 2; the
            // length below is then 10 minus 2, giving 8.
            percent = Integer.parseInt(theType.substring(pos2 + 1, theType.indexOf(")")));
         }
         else
         {
            pos2 = theType.indexOf(")");
         }

         // Without a usable "(n)" part, such as a plain "int", the default length constant is
         // used.
         if( (pos >= 0) && (pos2 > 0) && (pos2 > pos + 1))
            theLength = (Integer.parseInt(theType.substring(pos + 1, pos2)) - percent) + "";
         else
            theLength = I_TemplateConstant.FIELD_DEFUALT_LENGHT;
      }
      
      // The required-value check comes first. Then exactly one type check follows, tested in this
      // order: char gets a length limit unless it is a CLOB or the length is "9999"; float gets
      // isNumber with decimals allowed (flag 1); int without a comma gets isNumber with flag 0;
      // date gets isDateFormat. Every check is guarded by t<index>.length>0 so an empty table
      // passes.
      if(isMustInput)
         validString.append("        if(t").append(index).append(".length>0 && !isNotBlank(\"").append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj).append(")) return false;\r\n");

      //字符域校验
      if(strTheValueType.trim().indexOf("char") >= 0)
      {
         if(!Tools.isClob(strTheValueType) && !theLength.equals("9999"))
            validString.append("        if(t").append(index).append(".length>0 && !limitStringLenth(\"").append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj).append(",").append(theLength).append(")) return false;\r\n");
      }

      //数据域校验
      else if(strTheValueType.trim().indexOf("float") >= 0)
         validString.append("        if(t").append(index).append(".length>0 && !isNumber(\"").append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj).append(",1,").append(theLength).append(")) return false;\r\n");

      else if( (strTheValueType.trim().indexOf("int") >= 0) && (strTheValueType.indexOf(",") == -1))
         validString.append("        if(t").append(index).append(".length>0 && !isNumber(\"").append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj).append(",0,").append(theLength).append(")) return false;\r\n");

      //日期时间域校验
      else if(strTheValueType.trim().indexOf("date") >= 0)
         validString.append("        if(t").append(index).append(".length>0 && !isDateFormat(\"").append(theCnName).append("\",").append(codeItemObject).append(",").append(theCtrlObj).append(")) return false;\r\n");
      
      return validString.toString();
   }
   
   /**获取指定的表单控件名称是否符合模板中录入区域或文件录入区域定义
    * @param ctrlName
    * @param variables
    * @return*/
   public static boolean isExitTemplateField(String ctrlName, HashMap variables)
   {
      
      // A control name is accepted if it names either an ordinary input field or a file input
      // field of the parser.
      A_TemplateParser parser = (A_TemplateParser) variables.get("templateParser");
      if(parser!=null)
         //如果当前字段包含在常规录入区域或文件录入区域中，均返回true
         return (parser.getFieldByName(ctrlName) != null || parser.getFileFieldByName(ctrlName) != null);
      
      return false;
   }
   
   /**获取指定的文档模板页面源内容（包含具体字段标签）中是否含有指定的关键字串
    * @param str
    * @param variables
    * @return*/
   public static boolean isContainString(String str, HashMap variables)
   {
      // Searches the raw template HTML with a plain substring test; without a parser the answer is
      // false.
      A_TemplateParser parser = (A_TemplateParser) variables.get("templateParser");
      if(parser!=null)
         return parser.getOriginalHTML().indexOf(str) != -1;
      else
         return false;
   }
   
   /**更改指定录入项目的原始初始化标签为新标签
    * @param ctrlName
    * @param variables
    * @param fieldAlias*/
   public static void changeTempFieldInitValue(String ctrlName, HashMap variables, String fieldAlias)
   {
      //定义模板才能添加格式校验项目
      A_TemplateParser parser = (A_TemplateParser) variables.get("templateParser");
      // Only applies when the parser's edit type is "0"; other templates are left unchanged.
      if(parser!=null && "0".equals(parser.getEditType()))
      {
         TemplateField aField = parser.getFieldByName(ctrlName);
         if(aField != null && (aField.getAddFieldAlias() == null || "".equals(aField.getAddFieldAlias())))
         {
            // An alias that is already set is never overwritten; only fields with a null or empty
            // alias get the -1000 id and the new alias.
            aField.setAddField_Id(-1000);
            aField.setAddFieldAlias(fieldAlias);
         }
      }
   }
   
   public static void setFieldPre_SufHtml(String ctrlName, HashMap variables, String prefixHtml, String suffixHtml)
   {
      A_TemplateParser parser = (A_TemplateParser) variables.get("templateParser");
      if(parser == null)
         return;
      // Unknown control names are ignored, and the prefix and suffix HTML are added to the field,
      // not swapped in for it.
      TemplateField aField = parser.getFieldByName(ctrlName);
      if(aField != null)
      {
         aField.addPrefixHtml(prefixHtml);
         aField.addSuffixHtml(suffixHtml);
      }
   }
   
   /**对于包含在当前模板定义中的某个变量，设置需要校验的标志，如果有CNNAME参数，需要修改已经注册的模板中文显示标签
    * @param ctrlName
    * @param cnName
    * @param variables
    * @param newCtrlName
    * @param ctrlType
    * @param permission
    * @throws Exception*/
   public static void setTemplateFieldValid(String ctrlName, String cnName, HashMap variables, String newCtrlName, String ctrlType, String permission)
      throws Exception
   {
      // Does nothing when there is no parser or the control name is not a field of the template.
      A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
      if(parser!=null)
      {
         TemplateField field = parser.getFieldByName(ctrlName);
         if(field != null)
         {        	 
        	// 指定了字段权限参数时设置页面权限
        	if (permission != null && !permission.equals(""))
        	{
        	 	// The parser's permission map is initialised before lookup, and an existing entry
        	 	// for the control is kept rather than replaced.
        	 	parser.initNewFieldPermission();
        	 	HashMap m = parser.getFieldPermission();

        	 	// 说明当前并未注册，需要进行数据的创建
        	 	if (m != null && m.get(ctrlName) == null)
        	 	{
        	 		PermissionBean pb = new PermissionBean();
        	 		pb.init(permission, ctrlName);
        	 		m.put(ctrlName, pb);
        	 	}
        	}
	           
            // Flags the field for compile-time validation and records the control type and the
            // name used in validation; the display name changes only when cnName is not blank.
            field.setNeedCompileValid(true);
            field.setFormCtrlType(ctrlType);
            field.setValidCtrlName(newCtrlName);
            if(cnName != null && !cnName.trim().equals(""))
               field.setDisChinaName(cnName);
         }
      }
   }
   
   public static void getShowStampScript(String insId, HashMap variables, StringBuffer sbStamp)
   throws Exception
   {
      A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
      if(parser!=null)
      {
         // The instance field is only checked for existence; the script itself is built from the
         // system field found below.
         TemplateField insField = parser.getFieldByName(insId);
         
         if(insField == null)
            throw new Exception("表单签名定制错误：实例表单字段["+insId+"]不存在");
         
         TemplateField sysField = null;
         // Takes the first parser field whose isParameter value is 1, and the stamp script cannot
         // be built without one.
         for(int i=0; i<parser.length();i++)
         {
            if(parser.get(i).getIsParameter() == 1)
            {
               sysField = parser.get(i);
               break;
            }
         }
         
         if(sysField == null)
            throw new Exception("表单签名定制错误：使用页面签章需定义系统隐藏字段显示");
         
         // The appended script loads signature data from a JSP URL whose id is a JSP expression on
         // the system field's form variable F_<formCtrlName>.
         sbStamp.append("var ntkoobj = document.getElementById(\"NTKO_SECSIGN_OCX\");");
         sbStamp.append("\r\nntkoobj.LoadFromURL(\"websigncontrol/readsigndata.jsp?id=<%=F_").append(sysField.getFormCtrlName()).append("%>\");");
      }
   }
   
   public static int getTemplateId(HashMap variables)
   {
      A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
      // The variables map must hold a templateParser entry; no null check is made.
      return parser.getTemp_Id();
   }
   
   //通过TemplateParser对象判断是否是移动模板
   public static boolean isMobileTemplate(HashMap variables){
	   A_TemplateParser parser = (A_TemplateParser)variables.get("templateParser");
	   // Same requirement as getTemplateId: the map must hold a templateParser entry.
	   return parser.isMobileTemplate();
   }

}
