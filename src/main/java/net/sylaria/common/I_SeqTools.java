package net.sylaria.common;

import java.sql.Connection;

/**
 * <p>Description: OA系统流水号Tools接口 </p>
 */

public interface I_SeqTools {
	
	/**
	 * Codes passed to setType. They are not contiguous, so check them by value, not by range.
	 */
	public final static int CALL_FOR_VIEW = 1;	//编译内容需看到的地方，如模板显示
	public final static int CALL_FOR_POST = 2;	//提交生成最后发放的数据
	public final static int CALL_FOR_OTHER = 9;	//其他地方，如模板编译用

	/**
	 * 得到当前的日期和流水号
	 * @param conn 数据库的connection
	 * @param seqNumber 要取得流水号的位数，
	 * @param format　格式化32进制1，普通整数2
	 * @return 当前的日期和流水号的组合字符串
	 */
	public String dateSerial(Connection conn, int seqNumber, int format);
	
	/**
	 * 得到当前的日期和流水号
	 * @param conn 数据库的connection
	 * @param seqNumber 要取得流水号的位数，
	 * @param format　格式化32进制1，普通整数2
	 * @return 当前的日期和流水号的组合字符串
	 */
	public String monthSerial(Connection conn, int seqNumber, int format);
	
	/**
	 * 得到当前的日期和流水号
	 * @param conn 数据库的connection
	 * @param seqNumber 要取得流水号的位数，
	 * @param format　格式化32进制1，普通整数2
	 * @return 当前的日期和流水号的组合字符串
	 */
	public String yearSerial(Connection conn, int seqNumber, int format);

	/**
	 * Takes the same seqNumber (digit count) and format (1 or 2) as the date, month and year
	 * variants.
	 */
	public String getIncreaseSerial(Connection conn, int seqNumber, int format);
	
	/**
	 * Expects one of the CALL_FOR_ codes above.
	 */
	public void setType(int type);
}
