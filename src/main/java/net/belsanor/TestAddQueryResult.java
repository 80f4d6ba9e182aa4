/*
 * Appends one extra row to a list query's result and gives every column of the list template the
 * same fixed text. Each field is built from its column template and the query parameters, so the
 * new row lines up with the columns being shown.
 */
package net.belsanor;

import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

public class TestAddQueryResult implements I_TemplateAction
{

	public int execute(TemplateContext context) throws Exception
	{
		//获取列表查询指令
		ListObjectPara para=context.getListObjectPara();
		//获取列表数据模板
		ListObject list=para.getListObject();
		//获取查询返回的数据
		ListResult result=context.getListResult();
		//生产一条空的列表数据
		ListObjectBean data=new ListObjectBean(0);
		//循环添加字段值
		for (int i=0;i<list.length();i++)
		{
			//获取一个列表字段模板
			ListFieldBean field=ListFieldBean.getInstance(list.get(i),para);
			//给这个模板设置一个值
			field.setListFieldValue("添加的内容");
			//设置到列表数据对象中
			data.add(field);
		}
		//设置到查询结果中
		result.add(data);
		return 0;
	}
		
	public String getErrorMessage()
	{
		return null;
	}

}
