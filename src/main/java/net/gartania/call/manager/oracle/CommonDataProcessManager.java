/*
 * Turns JDBC result rows into DataLineObject records as the MySQL variant does, but keys fields by
 * column name, reads CLOB columns as text and skips the row_Num column. getPaginationSql adds that
 * column through Oracle rowNum and filters on it, so rows fetched with the paged SQL come back
 * without the helper column.
 */
package net.gartania.call.manager.oracle;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.sylaria.util.Tools;

public class CommonDataProcessManager extends net.gartania.call.manager.CommonDataProcessManager{
	private int[] fieldType = null;
	private String[] fieldName = null;
	protected DataLineObject getDataLineObject(ResultSet rs,int lineIndex) throws Exception{
		if(fieldType == null){
			 ResultSetMetaData rsd = rs.getMetaData();
			 fieldType = new int[rsd.getColumnCount()+1];
			 fieldName = new String[rsd.getColumnCount()+1];
			 for(int index=1;index<=rsd.getColumnCount();index++){
				 fieldType[index]=rsd.getColumnType(index);
				 fieldName[index]=rsd.getColumnName(index);
			 }
		}
		DataLineObject line = new DataLineObject(lineIndex);
		for(int i=1;i<fieldType.length;i++){
			// The case-insensitive match drops the numbering column that getPaginationSql adds,
			// whichever wrapping it used.
			if(!fieldName[i].equalsIgnoreCase("row_Num")){
				FieldDataObject field = new FieldDataObject();
				field.setFieldName(fieldName[i]);
				switch(fieldType[i]){
				case Types.VARCHAR : case Types.CHAR : case Types.LONGVARCHAR:
					field.setFieldType(TYPE_CHAR);
					field.setFieldValue(rs.getString(i));
					break;
				case Types.INTEGER: case Types.NUMERIC:
					field.setFieldType(TYPE_INT);
					field.setFieldValue(new Long(rs.getLong(i)));
					break;
				case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
					field.setFieldType(TYPE_FLOAT);
					java.math.BigDecimal decimalValue = rs.getBigDecimal(i);
					field.setFieldValue(decimalValue==null?null:new Double(decimalValue.doubleValue()));
					break;
				case Types.DATE:
				case Types.TIMESTAMP:
					field.setFieldType(TYPE_DATETIME);
					field.setFieldValue(rs.getTimestamp(i));
					break;				
				case Types.CLOB: 
					field.setFieldType(TYPE_CHAR);
					// Tools.readFromClob turns the CLOB into a string, so the field is typed as
					// character data.
					field.setFieldValue(Tools.readFromClob(rs.getClob(i)));
					break;
				default : 
					System.out.println(fieldType[i]);
					throw new Exception("不支持的数据类型");
				}
				line.add(field);
			}
		}
		return line;
	}
	protected String getPaginationSql(String sql,int pageSize,int pageNumber){
		StringBuffer sqlBuf = new StringBuffer(sql);
		// Ordered queries are wrapped so that rowNum is assigned after sorting, and queries selecting
		// an unqualified star are wrapped as well. Otherwise rowNum
		// is inserted right after the first seven characters, so sql must begin with "select ".
		boolean isOrder = sql.toLowerCase().indexOf(" order by ")!=-1;
		
		if(isOrder || sql.substring("select ".length()).trim().startsWith("*")){
			sqlBuf.insert(0,"select a.*,rowNum as row_Num from (").append(") a");
		}else{
			// Example: "select id from t" becomes "select rowNum as row_Num,id from t".
			sqlBuf.insert("select ".length(),"rowNum as row_Num,");
		}
		// With pageNumber 0 or below the row_Num column is still added, but no page filter is
		// applied and all rows are returned.
		if(pageNumber>0){
			int startPos = (pageNumber-1)*pageSize;
			if(startPos<0){
				startPos=0;
			}
			// Example: pageSize 20 and pageNumber 3 give startPos 40, keeping the rows with
			// row_Num 41 to 60.
			sqlBuf.insert(0,"select a.* from (").append(") a where row_Num>")				
				  .append(startPos)
				  .append(" and row_Num<=")
				  .append(startPos+pageSize);
		}
		return sqlBuf.toString();
	}
}
