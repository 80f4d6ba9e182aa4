/*
 * Holds string keys and one integer code, used as names for system parameters and template context
 * entries; it declares no methods.
 */
package net.sylaria.common;

/**
 *	this class is used to valid parameter utilities
 */
public interface I_HtmlParaConstatnt 
{
	/**
	 * The only int constant here; every other field is a string key.
	 */
	public final static int     INT_SYSTEM_CODE_DATE_TYPE 		    = 1;
    public final static String	SYSTEM_CODE_TYPE 		    = "systype";
    public final static String	SYSTEM_DATE_TIME 		    = "time";
    /**
     * SYSTEM_DATE_TIME is a prefix of time1 and time_min, so a prefix match on it also matches
     * both of those.
     */
    public final static String  SYSTEM_DATE_TIME1           =  "time1";
    public final static String  SYSTEM_TIME_MIN             =  "time_min";
    public final static String	SYSTEM_DATE 			    = "date";
	public final static String	SYSTEM_ASSIS			    = "assis";
	public final static String  SYSTEM_USERGROUP            = "grp";
	public final static String	INPUT_ASSISTANCE		    = "InputAssistance";
    public final static String  CALENDAR_JAVASCRIPT         = "calendar_javascript";
	public final static String  TEMPLATE_PARSER		         = "templateParser";
	public final static String  JAVASCRIPT_DREE				 = "dree";
	public final static String	FORM_CODE					= "formcode";//for template context info
	public final static String	TEMPLATE_ENTER_ACTION		= "template_eneter_action";//for template context info

}
