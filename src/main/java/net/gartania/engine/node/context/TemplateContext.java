/*
 * Holds the variables a form template's scripts read and write, and turns prefixed names into
 * field values. put and get share one map. An F_ name is mapped through the template field's alias
 * to a FieldDataTypeValue stored in that map, and C_ reads the map directly. R_ and A_ names go to
 * permission and code-alias lookups, while user:, contextPath and a few fixed names return
 * session, request or helper objects. isDataFromInit decides whether a field is read from its
 * initial source (session, request, another field or an I_FieldInitialize class) or from its
 * stored value; the constructor sets it and refresh sets it again.
 */
package net.gartania.engine.node.context;

import java.math.BigDecimal;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.common.I_FieldInitialize;
import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class TemplateContext implements Context{
    //得到配置文件
     protected static String contentEncoding = Configuration.getInstance().getContentEncoding();

    /**
     * Keys are field aliases with dots turned into underscores, or plain script variable names;
     * field entries hold FieldDataTypeValue objects that put updates in place.
     */
    protected HashMap maps = new HashMap();

    protected Template template = null;

    protected I_TemplatePara tempPara = null;

    /**
     * True when the template's access method is mixed or the edit type is add; getFieldValue then
     * reads through the field's init method instead of the stored alias entry.
     */
    private boolean isDataFromInit = false; //数据是否来自初始化的值

    private HttpServletRequest request;


      /**
       * Taken from the session attribute user_Info when a request is given; otherwise it stays
       * null, and user: lookups then return an empty string.
       */
      protected Operator operator = null;

    //表单权限控制物件
    PermissionValid permit = null;

    /**
     * A null tempPara leaves template and tempPara null and isDataFromInit false; the request is
     * kept for session, form and context-path reads.
     */
    public TemplateContext(I_TemplatePara tempPara ,HttpServletRequest request) {
        if(tempPara !=null)
        {
            this.template = tempPara.getTemplate();
            this.tempPara = tempPara;
            isDataFromInit = (template.getAccessMethod() ==I_TemplateConstant.TEMPLATE_TYPE_MIXED || tempPara.getEditType() ==I_TemplateConstant.ACTION_TYPE_ADD) ;
        }
        if(request!=null)
             operator=(Operator)request.getSession().getAttribute("user_Info");
        this.request = request;

    }

    public I_TemplatePara getTemplatePara()
    {
        return tempPara;
    }

     /**
      * Recomputes isDataFromInit with the same rule as the constructor, for use after the access
      * method or edit type has changed; it reads both template and tempPara, so both must be set.
      */
     public void refresh()
    {
        isDataFromInit = (template.getAccessMethod() ==I_TemplateConstant.TEMPLATE_TYPE_MIXED || tempPara.getEditType() ==I_TemplateConstant.ACTION_TYPE_ADD) ;
    }

    public HashMap getContextMap()
    {
        return maps;
    }

    /**
     * 测试输入的变量名是否为系统保留名
     */
    private boolean  isReserveKey(String key)
    {
        // Each of these names gets special handling in get, so put refuses to store them.
        if( key.equals("tps") ||key.equals("contextPath")  || key.equals("_context_")  )
            return true;
        return false;
    }

    /**
     * Always returns null, and a null key or value is ignored. A plain key is stored as given. An
     * F_ key never adds an entry: it converts the value into the existing FieldDataTypeValue under
     * the field's alias, and does nothing if the field, its alias or that entry is missing.
     */
    public Object put(String key, Object value) {
        if(key==null|| value==null)
           return null;

        if (isReserveKey(key))
        {
             System.out.println("表单脚本调用错误,["+key+"]为系统保留变量");
            return null;
        }

        if(key.startsWith("F_"))
        {
            //去掉F_前缀
            key =  key.substring(2);
            TemplateField tField = template.getFieldByName(key);

            if(tField==null)
                return null;

            //取别名
            key = tField.getFieldAlias().replace('.','_');
            if( key.equals(""))
                return null;

            FieldDataTypeValue  dtValue =(FieldDataTypeValue) maps.get(key);
            if(dtValue!=null)
            {
                // The value becomes text first, so each type parses from its string form: for
                // TYPE_INT, 42L becomes "42" and then Integer 42, and non-numeric text throws
                // NumberFormatException out of put; other data types leave the entry unchanged.
                String _newValue = String.valueOf(value);

                switch (dtValue.getDataType())
                {
                case I_DbConstant.TYPE_INT:
                    dtValue.setValue(Integer.valueOf(_newValue)) ;
                    break;
                case I_DbConstant.TYPE_CHAR:
                    dtValue.setValue(_newValue);
                    break;
                case I_DbConstant.TYPE_DATETIME:
                case I_DbConstant.TYPE_LONG_DATETIME:
                    // A blank string clears a date field to null instead of being parsed.
                    if ( StringTools.isBlankStr(_newValue))
                        dtValue.setValue(null);
                    else
                        dtValue.setValue(StringTools.stringToTimestamp(_newValue)) ;
                      break;
                case I_DbConstant.TYPE_FLOAT:
                    dtValue.setValue(new BigDecimal(_newValue)) ;
                    break;
                 default:
                    break;
                }


                //将值同步到初始化别名中
                if(isDataFromInit)
                {
                     tField.clearInitMethod();//清空强制从初始值的标志
                     // The same FieldDataTypeValue object is stored under the add-field alias by a
                     // recursive put, which takes the plain-key branch unless that alias starts
                     // with F_; a later case-99 read in getFieldValue looks up that alias.
                     this.put(tField.getAddFieldAlias(),dtValue);
                }
            }
        }else
        {
            maps.put(key,value);
        }
        return null;
    }

    public void putMap(HashMap map)
    {
       // Copies the entries as given, bypassing the reserved-name check and F_ conversion done by
       // put.
       maps.putAll(map);
    }

    /**
     * Checks the key's prefix in a fixed order, so a key starting with F_ never reaches the later
     * checks; a key that matches nothing, and a contextPath key when there is no request, fall
     * through to the map.
     */
    public Object get(String key) throws Exception {

         if(key==null)
            return null;

         String keyValue =null;

         if(key.startsWith("F_"))
         {
             //去掉F_前缀
             keyValue =  key.substring(2);
             return getFieldValue(keyValue);
         }

         if(key.startsWith("C_"))
         {
            // Reads the map under the raw name, reaching entries that an F_ lookup would treat as
            // field names.
            keyValue =  key.substring(2);
            return maps.get(keyValue);
         }

         if(key.startsWith("R_"))
         {
            keyValue =  key.substring(2);
             return getPermitFieldValue(keyValue);
         }

         if (key.startsWith("A_"))
         {
             // Key form: alias, then optionally $ and another key whose resolved value is the
             // selected value, with an optional trailing _apd. Example: A_dept$F_deptId_apd strips
             // _apd, splits at the first $ into dept and F_deptId, resolves F_deptId through get,
             // and calls getCodeAliasHtml("dept", value, true); if that get returns null, the raw
             // text after $ is passed.
             keyValue = key.substring(2);
              boolean isAppend = keyValue.endsWith("_apd");
              if (isAppend)
                keyValue = keyValue.substring(0, keyValue.length() - 4);
              String fValue = null;
              Object tmp = null;
              int pos = -1;
              if ( (pos = keyValue.indexOf("$")) != -1) {
                 fValue = keyValue.substring(pos + 1);
                  keyValue = keyValue.substring(0, pos);
                  tmp = this.get(fValue);
                  if (tmp != null) {
                      fValue = tmp + "";
                  }
              }
           return getCodeAliasHtml(keyValue,fValue,isAppend);
        }

         //加入对user info的支援
         if(key.startsWith("user:") )
         {
             // Example: user:name returns operator.getAttribute("name"), or an empty string when
             // the attribute or the operator is missing.
             String indexName = key.substring(5);
             if(operator!=null)
                return (operator.getAttribute(indexName)==null) ? "":operator.getAttribute(indexName);
             else
                return "";
         }

         if(key.startsWith("contextPath"))
         {
             if(request!=null)
                return request.getContextPath();
         }else
         {
             //取权限valid工具
              if (key.equalsIgnoreCase("per_smartform_permit"))
              {
                  // Built on first request from the request and from the response and connection
                  // of tempPara's context, then reused for the life of this context.
                  if(permit==null)
                  {
                    permit = new PermissionValid(request, tempPara.getContext().getResponse());
                    permit.setTemplatePara(tempPara);
                    permit.setConection(tempPara.getContext().getConn());
                  }
                  return permit;
              }

              if (key.equalsIgnoreCase("tps"))
              {
                  if(tools==null)
                  {
                      // Created once and given this context, so every tps lookup returns the same
                      // instance.
                      tools =new EngineTools(this);
                      tools.setType(1);
                  }

                 return tools;
             }

              //返回context本身
              if (key.equalsIgnoreCase("_context_")) {
                 return this;
              }

              // Without an operator in the session, this returns null.
              if (key.equalsIgnoreCase("__userAgentType")) {
                 return operator == null ? null : operator.getUserAgentType();
              }

              if (key.equalsIgnoreCase("_contentEncoding_")) {
                // This is the static value read from configuration when the class loads, not the
                // per-instance encoding changed by setEncoding.
                return this.contentEncoding;
              }
         }
         return maps.get(key);
   }

   private EngineTools tools =null;

   /**
    * Returns an empty string here; because it is protected, a subclass can supply the HTML for A_
    * keys.
    */
   protected String getCodeAliasHtml(String alias,String selectedValue,boolean isAppend)
   {
       return "";
   }

    private   Object  getPermitFieldValue(String key)throws Exception
    {
       // Serves R_ keys and prefers the stored entry under the field alias: a missing entry gives
       // an empty string, and a non-null converted value is returned. Only a null converted value
       // falls back to the init method, handled as in getFieldValue's init mode; unmatched methods
       // give null. Unlike getFieldValue, it neither searches file fields nor escapes quotes in
       // form values.
       TemplateField tField = template.getFieldByName(key);

       Object value =null;

       FieldDataTypeValue dtValue = null;

       String vkey = tField.getFieldAlias().replace('.','_');

       dtValue = (FieldDataTypeValue)maps.get(vkey);

       if(dtValue==null)
           return "";

       if(dtValue!=null)
       {
           //取数
           value = tField.getFieldValue(dtValue);

           if( value!=null)
               return value;
       }

       String _key = null;

       _key = tField.getAddFieldAlias();

       switch (tField.getInitMethod()) {

       //session参数
       case 1:
           return tField.getFieldValueByString(StringTools.getSessionValue(request,_key));

       //前台传递页面参数
       case 2:
           return tField.getFieldValueByString(StringTools.getFormValue(request,_key));

       //其他字段值
       case 3:
           // An F_ alias naming a different control is resolved recursively through getFieldValue;
           // one naming this same control reads the map under the full F_ key, so it does not
           // recurse into itself.
           if(_key.startsWith("F_"))
           {
               //与当前拖放控件名称不同并且执行其他相关模板字段
               if (!_key.substring(2).equals(tField.getFormCtrlName()))
                   value=this.getFieldValue(_key.substring(2));
               else
                   value =  maps.get( _key);
           }
           else
               value =  maps.get( _key);

           return tField.getFieldValueByString((String)value);

       case 4:
           try {
               //java类全名
               I_FieldInitialize init = (I_FieldInitialize) Class.forName(_key).
                                        newInstance();
               value = init.getInitValue((net.gartania.engine.common.TemplateContext) this);
           }catch (Exception e)
          {
              e.printStackTrace();
              value ="";
          }

           return tField.getFieldValueByString((String)value);
        case 10:
             //直接返回初始化设置的值
             return _key;

       }

       return null;
   }


    private   Object  getFieldValue(String key) throws Exception
    {
       // Serves F_ keys. In init mode the value comes from the field's init method; otherwise it
       // is the stored entry under the alias. A stored entry whose converted value is null reads
       // as an empty string, and a missing entry reads as null.
       TemplateField tField = template.getFieldByName(key);

       Object value =null;
     /**查找FileField*/
     if(tField==null || tField.getFormCtrlType().equals("file"))
     {

       // Scans the file fields by form control name, and the first match wins; if none matches, a
       // field found by name is kept, and a key with no field at all returns null.
       for(int x=0;x< template.fileLength(); x++)
        {
           if(template.getFileField(x).getFormCtrlName().equals(key))
           {
               tField = template.getFileField(x);
               break;
           }
         }
        if (tField == null)
            return value;

        //fileField 状态
        Object c=null;
         c = maps.get( key);

         // A FieldDataTypeValue is converted through the field; any other stored object, such as
         // one put by a script, is returned as it is.
         if(c instanceof FieldDataTypeValue){
           if(c!=null)
           {
              value = tField.getFieldValue( (FieldDataTypeValue)c);
           }
           return value;
        } else
        {
          return maps.get( key);
        }
     }

       String _key = null;

       FieldDataTypeValue dtValue = null;

       //accessMethod为m或editType为0时依据字段的初始化方式取值
       if(isDataFromInit)
       {
          _key = tField.getAddFieldAlias();

           switch (tField.getInitMethod()) {

           //session参数
           case 1:
               return tField.getFieldValueByString(StringTools.getSessionValue(request,_key));

           //前台传递页面参数
           case 2:
               //值中包含双引号时转换为html元素值
               String v= StringTools.getFormValue(request,_key);
               if(v.toLowerCase().indexOf("\"")!=-1)
                   v= StringTools.toHtmlElementValue(v);
               return tField.getFieldValueByString(v);

           //其他字段值
           case 3:
               if(_key.startsWith("F_"))
               {
                   //与当前拖放控件名称不同并且执行其他相关模板字段
                   if (!_key.substring(2).equals(tField.getFormCtrlName()))
                       value=this.getFieldValue(_key.substring(2));
                   else
                       value =  maps.get( _key);
               }
               else
                  value =  maps.get( _key);

               return tField.getFieldValueByString((String)value);

           // _key holds a class name, and a new instance is created on every read. Any failure is
           // printed and read as an empty string, including the cast failing when this context is
           // not a net.gartania.engine.common.TemplateContext.
           case 4:
               try {
                   //java类全名
                   I_FieldInitialize init = (I_FieldInitialize) Class.forName(_key).
                                            newInstance();
                   value = init.getInitValue((net.gartania.engine.common.TemplateContext) this);
               }catch (Exception e)
              {
                  e.printStackTrace();
                  value ="";
              }

               return tField.getFieldValueByString((String)value);
            case 10:
                 //直接返回初始化设置的值
                 return _key;

            //从初始化别名对应的值中取数
            case 99:
                // First read of case 99, under the raw add-field alias; the read after the switch
                // may replace this value.
                dtValue =(FieldDataTypeValue) maps.get( _key);

                if( dtValue!=null)
                {

                     value = tField.getFieldValue(dtValue);
                     if( value==null)
                         value="";
                }
                break;

               default:
                   break;
           }

           // For case 99 and unmatched methods, the alias with dots as underscores is read next,
           // and an entry found there replaces the earlier value.
           _key = _key.replace('.','_');

       }else
       {
            // Code-item fields not in view-only use read the companion entry with _code appended;
            // for example, alias t.dept gives t_dept_code.
            if(tField.isCodeItem() && tField.getUseMethod() !=I_TemplateConstant.USE_METHOD_VIEW)
            {
                //从该字段的对应字段对别名中取值
                _key =   tField.getFieldAlias().replace('.','_') +"_code";
            }else
                _key =   tField.getFieldAlias().replace('.','_');
       }

       // An empty alias gives null instead of reading the map under an empty key.
       if( _key.equals(""))
           return null;

       dtValue =(FieldDataTypeValue) maps.get( _key);

       if( dtValue!=null)
       {

            value = tField.getFieldValue(dtValue);
            if( value==null)
                value="";
       }

       return value;
    }

    public boolean containsKey(Object key) {
        // Returns true for every key whatever the map holds; get may still return null for such
        // keys.
        return true;
    }

    public Object[] getKeys() {
        return maps.keySet().toArray();
    }

    public void remove(Object key) {
        maps.remove(key);
    }

    /**
     * Per-instance encoding, initially the configured content encoding; get never returns it,
     * since _contentEncoding_ reads the static field.
     */
    protected String  encoding = Configuration.getInstance().getContentEncoding();


    public void setEncoding(String encoding)
    {
      this.encoding = encoding;
    }

    public String getEnconding()
    {
      return encoding;
    }
}
