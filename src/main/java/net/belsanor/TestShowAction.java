package net.belsanor;

import java.sql.Connection;
import java.sql.DriverManager;

import net.gartania.engine.ListResult;
import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_DataBaseConnector;

public class TestShowAction implements I_TemplateAction,I_DataBaseConnector
{
	
	public int execute(TemplateContext context) throws Exception
	{
		System.out.println("Execute......");
		// Whatever reads "user001" from the context gets this object, including test().
		context.put("user001",this);
		context.put("xxx","ffffffffffffffffff");
		context.put("$_query_dynamic_title","测试的标题动态获取。。。");
		TableObject[] obj=context.getTables();
		if (obj!=null){
			// This needs at least one table with at least one field. Otherwise nothing is printed.
			try {
				System.out.println(obj[0].get(0).getFieldName());
			} catch (IndexOutOfBoundsException e) {
				// no table or no field to print
			}
		}
		ListResult result=context.getListResult();
		if (result!=null)
		{
			// This needs a first row with at least two columns, because index 1 is the second
			// column. Otherwise nothing is changed.
			try {
				result.get(0).get(1).setListFieldValue("测试改变....");
			} catch (IndexOutOfBoundsException e) {
				// no row or no second column to change
			}
		}
		return 1;
	}
	
	public String getErrorMessage()
	{
		return null;
	}
	
	public String test(String name)
	{
		return "calling function"+name;
	}

	public Connection getConnection() throws Exception
	{
		String DRIVER_CLASS = "org.gjt.mm.mysql.Driver";    
		String DB_URLCHAR = "useUnicode=true&characterEncoding=GBK";    
		String DB_URL = "jdbc:mysql://localhost:3306/test?" + DB_URLCHAR;    
		String DB_USR = "root";    
		String DB_PWD = "PASSWORD_PLACEHOLDER"; 
		
		// Loading the driver class registers it with DriverManager. Each call opens a new
		// connection that the caller must close.
		Class.forName(DRIVER_CLASS);    
		return  DriverManager.getConnection(DB_URL,DB_USR,DB_PWD);		
	}
}
