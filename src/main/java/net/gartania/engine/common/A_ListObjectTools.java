/*
 * Supplies a database-specific helper for list queries. getInstance turns a database type name
 * into an implementation class, falling back to the default database constant when the type is
 * null. Subclasses build form conditions, query SQL and quote escaping. A ListObject can be
 * attached through setListObject for subclasses to read.
 */
package net.gartania.engine.common;

import java.sql.Connection;

import net.gartania.engine.ListObject;
import net.gartania.engine.TableObject;
import net.sylaria.common.A_DbManager;

public abstract class A_ListObjectTools
{
    /**
     * Stays null until setListObject is called, so subclasses must not assume it is set.
     */
    protected ListObject listObject = null;    
    /**
     * <p> 功能说明: 获得ListObjectTools 实例 </p>
     * @param db_Type 数据库类型，为NULL时使用缺省数据库
     * @return 实例，加载失败时返回NULL
     */    
    public static A_ListObjectTools getInstance(String db_Type)
    {
        A_ListObjectTools tools = null;
        String pkName = db_Type;
        try
        {
            // A null type picks the default database name, so the class is then loaded from that
            // database's package.
            if(pkName == null)
            {
                pkName =A_DbManager.DEFAULT_DATABASE;
            }
           
           // Loads net.gartania.engine.<type>.ListObjectTools by reflection, which needs a public
           // no-arg constructor; any failure is printed and null is returned.
           tools =(A_ListObjectTools)
                   Class.forName("net.gartania.engine." + pkName + ".ListObjectTools").newInstance();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();            
        }
        // Null when the class cannot be found, instantiated or cast, so callers must check the
        // result.
        return tools;
    }
    
    public void setListObject(ListObject listObject)
    {
        this.listObject = listObject;
    }    
    
    public abstract String getFormCondition(TableObject[] tables) throws Exception;
    
    public abstract String makeQuerySql(String sqlString,String[] fields,
      Connection conn, int queryType, boolean fromOneTable,boolean fromLimitStr)throws Exception;
    
    public abstract String dealWithSingleQuote(String inString, boolean forParamsRetr);
    
    
}
