/*
 * Saves the submitted form through the engine's Tools.saveFormData and sets the "javascript"
 * request attribute before and after the save. main is a standalone printout comparing URL
 * encodings of a Chinese string.
 */
package net.belsanor;

import java.net.URLEncoder;

import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;

public class TestSubmitForm implements I_TemplateAction
{
	
	public int execute(TemplateContext context) throws Exception
	{
		submitFormData(context);
		return 10;
	}
    
    /**
     * Static synchronized locks on the class, so saves from all instances run one at a time.
     */
    private static synchronized void submitFormData(TemplateContext context) throws Exception
    {
		context.getRequest().setAttribute("javascript","前端的javascrit代码");
    	Tools.saveFormData(context);
		context.getRequest().setAttribute("javascript","前端的javascrit代码");
    }
    
    public String getErrorMessage()
    {	
    	return null;
    }
    
    public static void main(String args[]) throws Exception
    {
		String s="中国";
		System.out.println("gb2312: "+URLEncoder.encode(s,"gb2312"));
		System.out.println("utf: "+URLEncoder.encode(s,"utf8"));
    	// getBytes without a charset uses the platform default, so this output depends on the
    	// JVM's setting.
    	byte[] t=s.getBytes();
		for (int i=0;i<t.length;i++)
		{
			// Masking with 0xff turns a signed byte into 0 to 255, e.g. -42 becomes 214, printed
			// as "%D6".
			System.out.print("%"+Integer.toHexString(t[i]&0x000000ff).toUpperCase());
		}
    }
    
}
