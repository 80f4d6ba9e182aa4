/*
 * Template action that reads the form tables without using them and always returns 1.
 */
package net.belsanor;

import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

public class TestDeleteAction implements I_TemplateAction
{
	//执行模板动作
	public int execute(TemplateContext context) throws Exception
	{
		context.getTables();
		return 1;
	}
	
	public String getErrorMessage()
	{
		return null;
	}
	
}
