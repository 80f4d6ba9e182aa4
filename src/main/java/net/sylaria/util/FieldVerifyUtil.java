/*
 * Static field checks that return null when a value passes and a Chinese error message when it
 * fails; isValidEmail is the exception and returns a boolean. The length and range checks stand
 * alone. checkIdCard chains the private helpers: it turns a 15- or 18-character ID number into a
 * 17-digit body and checks the birth date inside it through isValidDate. isValidDate calls
 * isValidYear, isValidMonth and isValidDay in turn, then checks the day against the month, after
 * which checkIdCard computes the check character. No method keeps state between calls.
 */
package net.sylaria.util;

import java.util.regex.Pattern;

public class FieldVerifyUtil {
	
	
	/** 验证规则为函数表达式*/
	public static final int EXPRESSION_TYPE_FUNCTION = 1;
	/** 验证规则为正则表达式*/
	public static final int EXPRESSION_TYPE_REGULAR = 2;
	
	/**
	 * Maps the two expression-type constants to display labels; any other int yields the
	 * error-type label.
	 */
	public static String getVerifyExpType(int type){
		if (type == EXPRESSION_TYPE_FUNCTION){
			return "函数";
		}else if ( type == EXPRESSION_TYPE_REGULAR){
			return "正则表达式";
		}else{
			return "错误类型";
		}
	}
	
	/**
	 * A bound of zero or less turns that side off, so validCharCount(s, 0, 10) only caps the
	 * length at 10; a null value throws NullPointerException.
	 */
	public static String validCharCount(String value, int minVal, int maxVal)  {
		if (minVal > 0) {
			if (value.length() < minVal ){					
				return "小于" + minVal + "个字符";
			}
		}
		
		if (maxVal > 0) {
			if (value.length() > maxVal ){					
				return "大于" + maxVal + "个字符";
			}
		}
		
		return null;
	}
	
	/**
	 * Both bounds are inclusive: with range 1..10, the value 10 passes and 11 gets the upper-bound
	 * message. The 1 and 2 variants below check only the lower or only the upper bound.
	 */
	public static String validNumericRange(long value, long minVal, long maxVal)  {
		if (value < minVal){
			return "小于指定值" + minVal;
		}else if (value > maxVal){
			return "大于指定值" + maxVal;
		}else{
			return null;
		}
	}
	
	public static String validNumericRange1(long value, long minVal)  {
		if (value < minVal){
			return "小于指定值" + minVal;
		}else{
			return null;
		}
	}
	
	public static String validNumericRange2(long value, long maxVal)  {
		if (value > maxVal){
			return "大于指定值" + maxVal;
		}else{
			return null;
		}
	}
	
	/**
	 * Same inclusive comparisons on doubles; a NaN value fails both comparisons and so passes.
	 */
	public static String validFloatRange(double value, double minVal, double maxVal)  {
		if (value < minVal){
			return "小于指定值" + minVal;
		}else if (value > maxVal){
			return "大于指定值" + maxVal;
		}else{
			return null;
		}		
	}
	
	public static String validFloatRange1(double value, double minVal)  {
		if (value < minVal){
			return "小于指定值" + minVal;
		}else{
			return null;
		}		
	}
	
	public static String validFloatRange2(double value, double maxVal)  {
		if (value > maxVal){
			return "大于指定值" + maxVal;
		}else{
			return null;
		}		
	}	
	
	
	
	/**
	 * Requires a whole-string match of dot-separated runs of letters, digits, underscore or hyphen
	 * on each side of a single @; the dotted parts are optional, so "a@b" matches.
	 */
	private static final String EXP_EMAIL = "^([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)*@([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)*$";
	  
	/**
	 * 验证email
	 * @param email	待验证的email地址
	 * @return 格式正确返回true，否则返回false
	 */
	
	public static boolean isValidEmail(String email) {
		// Pattern.matches compiles the expression again on every call, and a null email throws
		// NullPointerException.
		return Pattern.matches(EXP_EMAIL, email);
	}
	
	public static void main(String[] args) throws Exception
	{
	}
	
	
	/**
	 * One weight per position of the 17-digit body; checkIdCard multiplies each digit by its
	 * weight and uses the sum mod 11 to index arrVerifyCode, so that table needs exactly 11
	 * entries.
	 */
	private static final int[] Wi = {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};//加权因子
	private static final  String[] arrVerifyCode = {"1","0","x", "9", "8", "7", "6", "5", "4", "3", "2"};//校验码
	
	public static String checkIdCard(String strNumber)
	{		
		String ai = null;
		String strMsg = null;
		
		if(strNumber.length() != 15 && strNumber.length() != 18)
			return("填写的身份证号码长度不正确，请重新填写!");
		
		if(strNumber.length() == 18) { //如果是18位的号码，最后一位是校验码，不参与校验
			ai = strNumber.substring(0, 17);
		} else {
			// A 15-character number gets "19" inserted after its first six characters, so a
			// two-digit year such as 85 becomes 1985 and the body has the same 17-character layout
			// as the 18-character form without its check character.
			ai = strNumber.substring(0, 6) + "19" + strNumber.substring(6);
		}
		
		if(!StringTools.isInteger(ai))
			return("身份证号码数字字符串不正确，请重新填写!");
		
		// Positions 6 to 13 of the 17-character body hold the birth date as yyyyMMdd.
		String strYear = ai.substring(6, 10);//年份
		String strMonth = ai.substring(10, 12);//月份
		String strDay = ai.substring(12, 14);//日
		
		strMsg = isValidDate(strYear, strMonth, strDay);
		if (strMsg != null) {
			return(strMsg);
		} 
				
		//校验位的检测
		int TotalmulAiWi = 0;
		for (int k = 0; k < 17; k ++) {
			TotalmulAiWi = TotalmulAiWi + Integer.parseInt(ai.substring(k, k + 1)) * Wi[k];
		}
		
		// Example: a weighted sum of 200 gives 200 % 11 = 2, which selects "x"; the comparison
		// below ignores case, so a trailing "X" also matches.
		int modValue = TotalmulAiWi % 11;
		String strVerifyCode = arrVerifyCode[modValue];
		ai = ai + strVerifyCode;
		
		// Only 18-character input is compared with the computed number; 15-character input that
		// passes the date check returns null.
		if (strNumber.length()==18 && !strNumber.equalsIgnoreCase(ai))
			return("身份证号码" + strNumber +"与正确的号码" + ai + "不一致，请重新填写!");		

		return null;
	}
	
	
	/** 
	 * 判断输入的年份是否合法 
	 *  
	 * @param psYear 
	 *            待验证的字符串 
	 * @return 验证成功返回null,验证失败返回错误信息 
	 *  
	 */ 
	private static String isValidYear(String psYear) 
	{
		if(psYear==null||psYear.equals(""))
		{
			return("身份证号码出生日期中年份为空，请重新填写!");
		}
		else
		{
			if(!StringTools.isInteger(psYear))
			{
				return("身份证号码出生日期中年份必须为数字，请重新填写!");
			}
			else
			{
				int nYear=Integer.parseInt(psYear,10);
				if(0<=nYear && 9999>=nYear)
				{
					return null;
				}
				else
				{
					return(nYear + "身份证号码出生日期中年份必须为正常的正整数，请重新填写!");
				}
			}
		}
	}

	/** 
	 * 判断输入的月份是否合法 
	 *  
	 * @param psMonth 
	 *            待验证的字符串 
	 * @return 验证成功返回true,验证失败返回false 
	 *  
	 */ 
	private static boolean isValidMonth(String psMonth) 
	{
		if(psMonth==null)
		{
			return(false);
		}
		else
		{
			if(!StringTools.isInteger(psMonth))
			{
				return(false);
			}
			else
			{
				int nMonth=Integer.parseInt(psMonth,10);
				// Only months 1 to 12 pass here.
				if(1<=nMonth && 12>=nMonth)
					return(true);
				else
				{
					return(false);
				}
			}
		}
	}

	/** 
	 * 判断输入的日期是否合法 
	 *  
	 * @param psDay 
	 *            待验证的字符串 
	 * @return 验证成功返回true,验证失败返回false 
	 *  
	 */ 
	private static boolean isValidDay(String psDay) 
	{
		if(!StringTools.isInteger(psDay))
		{
			return(false);
		}
		else
		{
			int nDay=Integer.parseInt(psDay,10);
			// Accepts 0 as well; isValidDate rejects 0 afterwards with its own 1-31 check.
			if(0<=nDay && 31>=nDay)
				return(true);
			else
			{
				return(false);
			}
		}
	}

	/** 
	 * 判断输入的年，月，日是否组成合法的日期字符串 
	 *  
	 * @param psYear 
	 *            待验证的年 
	 * @param psMonth 
	 *            待验证的月 
	 * @param psDay 
	 *            待验证的日 
	 * @return 验证成功返回null,验证失败返回错误信息 
	 *  
	 */ 
	private static String isValidDate(String psYear, String psMonth, String psDay) 
	{
		String strMsg;
		int nYear;
		int nMonth;
		int nDay;
		
		// A null part fails here, before any parsing.
		if(psYear==null || psMonth==null || psDay==null)
			return("日期格式错误");
		else
		{
			if((strMsg=isValidYear(psYear))!=null)
				return(strMsg);
			
			if(!isValidMonth(psMonth))
				return("月份格式错误");
			
			if(!isValidDay(psDay))
				return("日格式错误");
			
			nYear=Integer.parseInt(psYear,10);
			nMonth=Integer.parseInt(psMonth,10);
			nDay=Integer.parseInt(psDay,10);
	
			if(1>nDay || 31<nDay)
			{
				return("日格式错误，数值不在1-31之间");
			}
			else
			{
				if(2==nMonth)
				{
					// A year is non-leap unless it is divisible by 400, or by 4 but not by 100:
					// year 2000 allows day 29 in February, year 1900 only 28.
					if((0!=nYear%400) && !((0==nYear%4)&&(0!=nYear%100)))
					{
						if(nDay<1 || nDay>28)
							return("日格式错误，非闰年2月日数值在1-29之间");
					}
					else
					{
						if(nDay<1 || nDay>29)
							return("日格式错误，闰年2月日数值在1-29之间");
					}
				}
				else if((1==nMonth) || (3==nMonth) || (5==nMonth) || (7==nMonth) || (8==nMonth) || (10==nMonth) || (12==nMonth))
				{
					if(nDay<1 || nDay>31)
						return("日格式错误，数值在1-31之间");
				}
				else
				{
					if(nDay<1 || nDay>30)
						return("日格式错误");
				}
			}
		}
		
		return(null);
	}	
}
