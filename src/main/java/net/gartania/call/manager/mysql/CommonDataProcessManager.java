/*
 * Turns JDBC result rows into DataLineObject records of typed FieldDataObject values and appends a
 * MySQL limit clause for paging. Column types and labels are read from the first result set passed
 * in and kept on the instance, so every later call reuses that layout whatever result set it
 * receives.
 */
package net.gartania.call.manager.mysql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;

public class CommonDataProcessManager extends net.gartania.call.manager.CommonDataProcessManager{

	/**
	 * Indexed by JDBC column number, so slot 0 stays unused and the length is the column count
	 * plus one.
	 */
	private int[] fieldType = null;
	private String[] fieldName = null;	 
	protected DataLineObject getDataLineObject(ResultSet rs,int lineIndex) throws Exception{
		if(fieldType == null){
			 ResultSetMetaData rsd = rs.getMetaData();
			 fieldType = new int[rsd.getColumnCount()+1];
			 fieldName = new String[rsd.getColumnCount()+1];
			 for(int index=1;index<=rsd.getColumnCount();index++){
				 fieldType[index]=rsd.getColumnType(index);
				 fieldName[index]=rsd.getColumnLabel(index);
			 }
		}
		DataLineObject line = new DataLineObject(lineIndex);
		for(int i=1;i<fieldType.length;i++){
			FieldDataObject field = new FieldDataObject();
			field.setFieldName(fieldName[i]);
			switch(fieldType[i]){
			case Types.VARCHAR : case Types.CHAR : case Types.LONGVARCHAR:
				field.setFieldType(TYPE_CHAR);
				field.setFieldValue(rs.getString(i));
				break;
			case Types.INTEGER: case Types.NUMERIC:
				field.setFieldType(TYPE_INT);
				// getLong yields 0 for SQL NULL, so a null integer column arrives as 0.
				field.setFieldValue(new Long(rs.getLong(i)));
				break;
			case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				field.setFieldType(TYPE_FLOAT);
				java.math.BigDecimal decimalValue = rs.getBigDecimal(i);
				field.setFieldValue(decimalValue == null ? null : new Double(decimalValue.doubleValue()));
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
				field.setFieldType(TYPE_DATETIME);
				field.setFieldValue(rs.getTimestamp(i));
				break;				
			default : 
				throw new Exception("不支持的数据类型");
			}
			line.add(field);
		}
		return line;
	}
	protected String getPaginationSql(String sql,int pageSize,int pageNumber){
		StringBuffer sqlBuf = new StringBuffer(sql);
		// Example: pageSize 20 and pageNumber 3 give startPos 40 and " limit 40,20"; a pageNumber
		// of 0 or less clamps to offset 0.
		int startPos = (pageNumber-1)*pageSize;
		if(startPos<0){
			startPos=0;
		}
		sqlBuf.append(" limit ")
		  .append(startPos) 
		  .append(",")
		  .append(pageSize);
		return sqlBuf.toString();
	}
}
