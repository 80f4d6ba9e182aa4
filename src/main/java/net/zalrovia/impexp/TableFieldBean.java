/*
 * Exports and imports the field definitions of one database table as an Items element holding one
 * TableField element per field. getExportXmlString reads the fields through TableManager and the
 * table name directly from usertabledefine_sys. getObjectFromXmlNode turns an Items element into a
 * TableFieldOwner. importFromObject compares that owner's fields with those stored for the table,
 * inserting new ones, updating known ones and deleting stored ones the import does not list.
 * Before inserting, it uses getExistTablesMsg to check that the new field ids are not used by a
 * differently named table.
 */
package net.zalrovia.impexp;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableFieldBean extends A_ImpExpObject{

	/**
	 * Carries what getObjectFromXmlNode parses from one Items element, its tableId and tableName
	 * attributes and its fields, to importFromObject.
	 */
	public class TableFieldOwner{
		private int tableId;
		private String tableName;
		private FieldDefine[] fields;
		public void setTableId(int tableId) {
			this.tableId = tableId;
		}
		public int getTableId() {
			return tableId;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public String getTableName() {
			return tableName;
		}
		public void setFields(FieldDefine[] fields) {
			this.fields = fields;
		}
		public FieldDefine[] getFields() {
			return fields;
		}
	}
	@Override
	public String getExportXmlString(String id) {
		// An exception is printed and whatever was appended before it is returned.
		StringBuffer xml=new StringBuffer();
		try{
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			FieldDefine[] fields=tm.searchFieldsByTableId(Integer.parseInt(id), -1);
			if(fields!=null){
				// The name becomes the tableName attribute that getExistTablesMsg later compares
				// against; when no row matches, the attribute is left out. The Statement is closed
				// in finally even if the query throws.
				String sql="Select DbTableName from usertabledefine_sys where Id="+id;
				String tableName=null;
				Statement st=conn.createStatement();
				try{
					ResultSet rs=st.executeQuery(sql);
					if(rs.next())
						tableName=rs.getString("DbTableName");
				}finally{
					st.close();
				}

				xml.append("<Items tableId=\"").append(id).append("\"");
				if(tableName!=null)
				xml.append(" tableName=").append("\"").append(tableName).append("\"");
				xml.append(">");
				for(int i=0;i<fields.length;i++){
					xml.append("<TableField>");
					xml.append("<A>").append(fields[i].getId()).append("</A>");
					xml.append("<B>").append(StringTools.toXmlString(fields[i].getEglFieldName())).append("</B>");
					xml.append("<C>").append(StringTools.toXmlString(fields[i].getCnFieldName())).append("</C>");
					xml.append("<D>").append(fields[i].getTableId()).append("</D>");
					xml.append("<E>").append(fields[i].getFieldType()).append("</E>");
					if(!StringTools.isBlankStr(fields[i].getCheckStr()))
						xml.append("<F>").append(StringTools.toXmlString(fields[i].getCheckStr())).append("</F>");
					xml.append("<G>").append(fields[i].getIsSysField()).append("</G>");
					if(!StringTools.isBlankStr(fields[i].getAddRule()))
						xml.append("<H>").append(StringTools.toXmlString(fields[i].getAddRule())).append("</H>");
					if(fields[i].getFieldLength()>0)
						xml.append("<I>").append(fields[i].getFieldLength()).append("</I>");
					xml.append("<J>").append(fields[i].getIsMayNull()).append("</J>");
					if(!StringTools.isBlankStr(fields[i].getCodeItem()))
						xml.append("<K>").append(fields[i].getCodeItem()).append("</K>");
					xml.append("<L>").append(fields[i].getState()).append("</L>");
					xml.append("<M>").append(fields[i].getDisplayOrder()).append("</M>");
					xml.append("</TableField>");
				}
				xml.append("</Items>");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return xml.toString();
	}

	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		TableFieldOwner table=null;
		NodeList nodes=nodeElement.getChildNodes();
		if(nodes.getLength()>0){
			table=new TableFieldOwner();
			// A non-numeric tableId attribute makes parseInt throw out of this method, and a node
			// that is not an Element fails the cast.
			table.setTableId(Integer.parseInt(((Element)nodeElement).getAttribute("tableId")));
			table.setTableName(((Element)nodeElement).getAttribute("tableName"));

			// The array has one slot per child node, text nodes included. Those slots stay null
			// and are dropped below. Example: two TableField elements surrounded by whitespace
			// give 5 child nodes and 2 fields.
			FieldDefine[] fieldObjs=new FieldDefine[nodes.getLength()];
			for(int y=0;y<nodes.getLength();y++){
				if(nodes.item(y).getNodeType()!=Node.ELEMENT_NODE) continue;
				fieldObjs[y]=new FieldDefine();
				NodeList fieldItems=nodes.item(y).getChildNodes();
		        for(int z=0;z<fieldItems.getLength();z++){
		            Node tempNode = fieldItems.item(z);
		            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
		            	// Empty tags are skipped, leaving that property unset; unknown tags are
		            	// ignored.
		            	if(tempNode.getChildNodes().getLength()==0) continue;
		                if(tempNode.getNodeName().equals("A"))
		                	fieldObjs[y].setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		                else if(tempNode.getNodeName().equals("B"))
		                	fieldObjs[y].setEglFieldName(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("C"))
		                	fieldObjs[y].setCnFieldName(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("D"))
		                	fieldObjs[y].setTableId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		                else if(tempNode.getNodeName().equals("E"))
		                	fieldObjs[y].setFieldType(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("F"))
		                	fieldObjs[y].setCheckStr(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("G"))
		                	fieldObjs[y].setIsSysField(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("H"))
		                	fieldObjs[y].setAddRule(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("I"))
		                	fieldObjs[y].setFieldLength(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		                else if(tempNode.getNodeName().equals("J"))
		                	fieldObjs[y].setIsMayNull(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		                else if(tempNode.getNodeName().equals("K"))
		                	fieldObjs[y].setCodeItem(tempNode.getChildNodes().item(0).getNodeValue());
		                else if(tempNode.getNodeName().equals("L"))
		                	fieldObjs[y].setState(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		                else if(tempNode.getNodeName().equals("M"))
		                	fieldObjs[y].setDisplayOrder(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
		        	}
		        }
			}
			ArrayList fieldList=new ArrayList();
			for(int y=0;y<fieldObjs.length;y++){
				if(fieldObjs[y]!=null)
					fieldList.add(fieldObjs[y]);
			}
			table.setFields((FieldDefine[])fieldList.toArray(new FieldDefine[fieldList.size()]));
			return table;
		}
		return null;
	}

	/**
	 * Returns null when tableName or fids is empty. Otherwise it returns one line per table that
	 * owns any of the given field ids and whose DbTableName differs from tableName ignoring case,
	 * or an empty string when no such table exists. Example: with fids 5,7, where field 5 belongs
	 * to ORDERS and field 7 to USERS, importing as orders yields one line, for USERS. One
	 * Statement serves both queries, and the first ResultSet is fully read before the second query
	 * runs.
	 */
	private String getExistTablesMsg(String fids,String tableName) throws Exception{
		if(tableName==null||"".equals(tableName)||"".equals(fids)) return null;
		String sql0="Select distinct(tableId) from usertablefield_sys where Id in ("+fids+")";
		StringBuffer sql=new StringBuffer();

		Statement st=conn.createStatement();
		try{
		ResultSet rs=st.executeQuery(sql0);
		while(rs.next()){
			if(sql.length()>0) sql.append(",");
			sql.append(rs.getInt("tableId"));
		}
		if(sql.length()>0){
			sql.insert(0, "Select a.Id,a.BusinessName,a.DbTableName from usertabledefine_sys a where a.Id in(").append(")");
			ResultSet rs0=st.executeQuery(sql.toString());

			sql.delete(0, sql.length());
			while(rs0.next()){
				if(!rs0.getString("DbTableName").equalsIgnoreCase(tableName))
					sql.append("表[ID:").append(rs0.getInt("Id")).append(",表名称:").append(rs0.getString("DbTableName")).append("(").append(rs0.getString("BusinessName")).append(")]\r\n");
			}
		}
		}finally{
			st.close();
		}
		return sql.toString();
	}
	@Override
	public int importFromObject(Object impObject) {
		if(impObject!=null&&impObject instanceof TableFieldOwner){
			TableFieldOwner table=(TableFieldOwner)impObject;
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			try{
				//检查数据库中是否存在
				HashMap tIds=tm.getExistFieldIdByTable(new int[]{table.getTableId()});

				ArrayList addField=new ArrayList();
				ArrayList modField=new ArrayList();

				FieldDefine[] fieldObjs=table.getFields();
				StringBuffer addIdsBuf=new StringBuffer();
				for(int j=0;j<fieldObjs.length;j++){
					// tIds is keyed by the field id as a string. Removing each matched key leaves
					// only the stored fields that the import does not contain. A repeated id in
					// the import lands in modField the first time and, with its key already
					// removed, in addField the second time.
					if(tIds.containsKey(fieldObjs[j].getId()+"")){
						modField.add(fieldObjs[j]);
						tIds.remove(fieldObjs[j].getId()+"");
					}
					else{
						if(addIdsBuf.length()>0) addIdsBuf.append(",");
						addIdsBuf.append(fieldObjs[j].getId());
						addField.add(fieldObjs[j]);
					}
				}

				// Any non-empty message means some new field id already belongs to a differently
				// named table, and nothing is written.
				if(addField.size()>0){
					String msg=getExistTablesMsg(addIdsBuf.toString(),table.getTableName());
					if(msg!=null&&!"".equals(msg)){
						this.alertMessage.append(msg).append("存在重复ID的字段定义");
						return IMPORT_FAILURE;
					}
				}

				// Order: new fields are inserted with mode 0, existing ones updated with mode 1,
				// then leftover fields are deleted.
				// importDefineFeild prints a database error itself and only answers false.
				if(!tm.importDefineFeild(addField, 0))
					throw new Exception("表[ID:"+table.getTableId()+"]新增字段失败");
				// Updates run only when there are any and only after the inserts succeeded. A
				// false result here, as from the insert call above, becomes an exception for the
				// shared catch, so the deletes do not run.
				if(modField.size()>0&&!tm.importDefineFeild(modField, 1))
					throw new Exception("表[ID:"+table.getTableId()+"]修改字段失败");

				// What remains in tIds are stored fields missing from the import;
				// deleteDefineFeilds receives the map itself.
				if(tIds.size()>0){
					//删除已经被删掉的字段
					tm.deleteDefineFeilds(tIds);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				this.addAlertMessage("数据库表字段导入失败:"+ex.getMessage());
				return IMPORT_FAILURE;
			}
			return IMPORT_SUCCESS;
		}else{
			this.addAlertMessage("数据库表字段导入对象为空或类型错误");
			return A_ImpExpObject.IMPORT_FAILURE;
		}
	}

}
