/*
 * Builds the list items of one code-edit-list component in a cached template, looked up by
 * template id and component name. Only a component whose class name matches CodeEditListComponent,
 * ignoring case, is created by reflection, given the template parameters, its name and a fresh
 * database connection, and asked for getPureCode with its parsed attributes. The connection is
 * handed to ConnectionManager.close on every path, so the component must not keep using it after
 * getPureCode returns.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.CodeEditListComponent;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.ConnectionManager;

public class CodeEditListUnit {
    public static String[][] getListItems(int temp_Id,String name,HttpServletRequest request){
        Connection conn = null;
        try {
            // Runs inside the try, so any exception it throws is caught and the method returns
            // null.
            Tools.checkParameter(request);
            Template template = ObjectCache.getInstance(null,null).getTemplate(new Integer(temp_Id));
            I_TemplatePara tempPara = Tools.getTemplatePara(template,false);
            ComponentData cData = template.getComponent(name);
            if(cData != null && cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.CodeEditListComponent")) {
                // The connection is opened only after the class check, so conn stays null for a
                // missing or non-matching component.
                conn = ConnectionManager.getInstance().getConnection();
                ComponentParser parser = new ComponentParser();
                Map attris = parser.parseAttribute(cData.getAttr());
                CodeEditListComponent currComponent = (CodeEditListComponent)Class.forName(cData.getClassName().trim()).newInstance();
                //初始话编辑队列控件
                currComponent.setTemplatePara(tempPara,null);
                //设置控件名字
                currComponent.setName(cData.getName());
                currComponent.setCnName(cData.getName());
                //设置控件连接
                currComponent.setConnection(conn);
                //执行初始化控件操作
                return currComponent.getPureCode(attris,request,cData);
            }else{
                // Only a missing component is logged; a component of another class returns null
                // without a message.
                if(cData == null)
                    System.out.println("模板[ID,"+temp_Id+"]引用的查询部件["+name+"]不存在");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            ConnectionManager.close(conn);
        }
        // Reached when the component is missing, is of another class, or any step threw.
        return null;
    }
}
