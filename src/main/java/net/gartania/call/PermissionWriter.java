package net.gartania.call;

import java.io.Serializable;
import java.sql.Connection;

import net.gartania.call.manager.PermissionWriterManager;

public class PermissionWriter  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Connection conn=null;
	
	/**
	 * 设置工作所用的JDBC连接对象，必须设置
	 * @param conn
	 */
	public void setConnection(Connection conn)
	{
		this.conn=conn;
	}
	
	
	/**
	 * 资源(成员组)为多来源列表字段权限表达式
	 * 
	 * @param listId 目的列表ID
	 * @param listField 目的列表字段ID(pk)
	 * @param type 权限类型1:为链接字段权限(目的列表的另一个字段的内容如果为链接时，点击链接的权限);其他值:列表视图中该字段的显示权限
	 * @param expression 目标权限表达式
	 * @return boolean true表示成功更新,false表示更新失败
	 */
	public boolean writeListFieldPermission(int listId,int listField,int type,String expression)
	{
		// 获取相关的DbManager
		PermissionWriterManager pwm=PermissionWriterManager.getInstance();
		pwm.setConnection(this.conn);
		
		try{
			
			pwm.saveListFieldPermission(listId, listField, type, expression);
			
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 资源(成员组)为多来源模板的权限表达式
	 * 
	 * @param tempId 目的模板ID
	 * @param expression 目标权限表达式
	 * @return boolean true表示成功更新,false表示更新失败
	 */
	public boolean writeTemplatePermission(int tempId,String expression)
	{
		// 获取相关的DbManager
		PermissionWriterManager pwm=PermissionWriterManager.getInstance();
		pwm.setConnection(this.conn);
		
		try{
			
			pwm.saveTemplatePermission(tempId,expression);
			
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 资源(成员组)为多来源列表扩展信息组权限表达式,尚未实现,总是返回false
	 * 
	 * @param tempId 目的列表ID
	 * @param expression 目标权限表达式
	 * @return boolean	true表示成功更新,false表示更新失败
	 */
	public boolean writeComponentPermission(int tempId,String expression)
	{
		
		return false;

	}
	
}
