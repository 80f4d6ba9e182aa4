/*
 * Renders an electronic stamp selector for a signature control in edit-mode templates. show
 * returns an empty string unless the template is edited and the user passes the field's write
 * permission. The first permitted control in a context stores flags that make the submit script
 * call the sign component's save function. The output lists the session user's stamps as options
 * pointing at a file URL, followed by a link that calls _addSecSign with the escaped user name.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

import net.gartania.db.OfficeManager;
import net.gartania.engine.TemplateField;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionContext;
import net.sylaria.common.PermissionValid;
import net.sylaria.util.StringTools;

public class TemplateFieldSign {
    public String show(TemplateContext context, String ctrlName ){
        String signCompName = null ;
        boolean isCanSignStamp = false ;
        if(context.getTemplate().getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_EDIT )return "" ;
        
        try{
            isCanSignStamp =  this.ishavePermission(context, ctrlName) ;
            signCompName = (String)context.get("_SignFileUrl") ;
            // Only the first permitted control per context sets the submit script; later controls
            // reuse the same flags.
            if( isCanSignStamp && context.get("_isSignStamp_") == null ){
                context.put("_isSignStamp_" , "1");
                context.put("_submit_javascript_","        "+signCompName+"_saveToServer();return;\r\n") ;
            }
        }catch(Exception e){}
        if( isCanSignStamp == false )return "" ;
        
        StringBuffer sb = new StringBuffer();
        HttpSession session = context.getRequest().getSession();
        Operator op = (Operator)session.getAttribute("user_Info");
        
        ArrayList list = new OfficeManager().getElecStampByOwner(op.getUserId(), context.getConn());
        
        sb.append("<select id=\"").append(signCompName).append("_SignFileUrl\"><option value=\"\" selected>---\u8bf7\u9009\u62e9---</option>") ;
        for( int i = 0 ; i < list.size() ; i ++ ){
            // Each entry holds a guid at index 0, used in the URL, and a display name at index 1,
            // which is HTML-escaped.
            String[] temp = (String[])list.get(i) ;
            sb.append("<option value=\"").append(context.getRequest().getContextPath()).append("/innet/admin/ntko/showfile.jsp?guid=")
                .append(temp[0]).append("\">").append(StringTools.toHtmlString(temp[1])).append("</option> ");
        }
        sb.append("</select>");
        sb.append("&nbsp;<a onclick=\"_addSecSign(this.parentNode.id, '")
            .append(jsEscape(op.getUserName()))
            .append("')\" style=\"cursor:pointer;color:blue\">\u7b7e \u7ae0</a><br>");
        
        return sb.toString() ;
    }
    public static String jsEscape(String s){
        String v = String.valueOf(s);
        StringBuffer b = new StringBuffer();
        for( int i = 0 ; i < v.length() ; i ++ ){
            char c = v.charAt(i);
            if( Character.isLetterOrDigit(c) ){
                b.append(c);
            }else{
                String h = Integer.toHexString(c);
                b.append("\\u");
                for( int k = h.length() ; k < 4 ; k ++ ) b.append('0');
                b.append(h);
            }
        }
        return b.toString();
    }
    /**
     * Returns false for an unknown field, true when the field has no write permission, and false
     * when it is empty. Otherwise the user must belong to at least one "||"-separated element.
     */
    public boolean ishavePermission(TemplateContext context, String ctrlName) throws Exception {
        I_PermissionAccess access = PermissionValid.getPermissionObject() ;
        PermissionContext pcontext = new PermissionContext();
        pcontext.setServletRequest(context.getRequest());
        pcontext.setConncetion(context.getConn());
    
        TemplateField field = context.getTemplate().getFieldByName(ctrlName);
        if(field == null) return false ;
        
        //判断管理人设置
        String expression = field.getWritePermission() ;
        if( expression == null ) return true;
        else if( expression.equals("")) return false;


        String[] els = expression.split("\\|\\|");
        for( int i = 0 ; i < els.length ; i ++ ){
            // The length check applies to the untrimmed element. For a trimmed element "U(42)",
            // the type is 'U' and the id is "42", the text between index 2 and the last character.
            if( els[i] != null && els[i].length() >= 4 ){
                String _s = els[i].trim() ;
                char _t = _s.charAt(0);
                String _id = _s.substring(2, _s.length() - 1 );
                if( access != null && access.isBelongToObjects(pcontext, _t, _id )){
                    return true ;
                }
            }
        }
        return false ;
    }
}
