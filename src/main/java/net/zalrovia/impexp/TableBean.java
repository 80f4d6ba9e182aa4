/*
 * Exports and imports one database table definition as a Table XML element. getExportXmlString
 * reads a TableDefine by id through TableManager. getObjectFromXmlNode parses such an element and
 * also keeps the result in impTable, which addObjectCache and importFromObject then read, so a
 * parse must come before either of them. Import inserts a new definition, updates a matching one,
 * or refuses when the id already belongs to a table with another alias or name.
 */
package net.zalrovia.impexp;

import java.util.ArrayList;

import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableBean extends A_ImpExpObject{
	@Override
	public String getExportXmlString(String id) {
		StringBuffer xml=new StringBuffer();
		try{
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			TableDefine table=tm.getTableDefineById(Integer.parseInt(id));
			if(table==null)
				return "";
			// The Id written is the id argument, not the loaded object's id. OldTableName,
			// SqlStatement and Memo are left out when blank, so parsing leaves those properties at
			// their defaults. Any exception is printed and whatever was already appended is
			// returned.
			xml.append("<Id>").append(id).append("</Id>");
			xml.append("<DbTableName>").append(StringTools.toXmlString(table.getEglName())).append("</DbTableName>");
			if(!StringTools.isBlankStr(table.getOldTableName()))
				xml.append("<OldTableName>").append(StringTools.toXmlString(table.getOldTableName())).append("</OldTableName>");
			xml.append("<BusinessName>").append(StringTools.toXmlString(table.getCnnName())).append("</BusinessName>");
			if(!StringTools.isBlankStr(table.getSqlStatement()))
				xml.append("<SqlStatement>").append(StringTools.toXmlString(table.getSqlStatement())).append("</SqlStatement>");
			if(!StringTools.isBlankStr(table.getDescrible()))
				xml.append("<Memo>").append(StringTools.toXmlString(table.getDescrible())).append("</Memo>");
			xml.append("<Alias>").append(table.getAlias()).append("</Alias>");
			xml.append("<TabType>").append(table.getTabType()).append("</TabType>");
			if(xml.length()>0)
				xml.insert(0, "<Table>").append("</Table>");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return xml.toString();
	}

	/**
	 * Holds the last definition parsed by getObjectFromXmlNode; the later calls on this instance
	 * work on it rather than on their own arguments.
	 */
	private TableDefine impTable=null;
	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		TableDefine table=null;
		NodeList nodes=nodeElement.getChildNodes();
		if(nodes.getLength()>0)
			table=new TableDefine();
		for(int y=0;y<nodes.getLength();y++){
            Node tempNode = nodes.item(y);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
            	if(tempNode.getChildNodes().getLength()==0) continue;
                if(tempNode.getNodeName().equals("Id"))
                    table.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
                else if(tempNode.getNodeName().equals("DbTableName"))
                	table.setEglName(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("OldTableName"))
                	table.setOldTableName(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("BusinessName"))
                	table.setCnnName(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("SqlStatement"))
                	table.setSqlStatement(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("Memo"))
                	table.setDescrible(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("Alias"))
                	table.setAlias(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("TabType"))
                	table.setTabType(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
            }
		}
		this.impTable=table;
		return table;
	}

	/**
	 * Adds the parsed table to the caller's list only when its TabType is 0; other types add
	 * nothing, and so does an instance that has not parsed anything.
	 */
	@Override
	public void addObjectCache(ArrayList values) {
		if(impTable!=null&&impTable.getTabType()==0)
			values.add(impTable);
	}
	@Override
	public int importFromObject(Object impObject) {
		// Only the type of impObject is checked here; the definition actually imported is impTable
		// from the last parse.
		if(impObject!=null&&impObject instanceof TableDefine){
			try{
				TableManager tm=TableManager.getInstance();
				tm.setConnection(conn);

				TableDefine tab1=tm.getTableDefineById(impTable.getId());
				boolean done=true;
				// Example: importing id 12 named ORDERS when the system's table 12 is CUSTOMERS,
				// or has another alias, stops with a message naming both tables. The same id with
				// the same name and alias goes to mode 1, and an unused id goes to mode 0.
				if(tab1==null)
					done=tm.importTable(impTable,0);
				else if(tab1!=null&&(!tab1.getAlias().equals(impTable.getAlias())||!tab1.getEglName().equals(impTable.getEglName()))){
					this.addAlertMessage("导入数据库表为[ID:"+impTable.getId()+",表名称:"+impTable.getEglName()+"("+impTable.getCnnName()+")],但当前系统已经存在的表为[ID:"+tab1.getId()+",表名称:"+tab1.getEglName()+"("+tab1.getCnnName()+"]");
					return IMPORT_FAILURE;
				}
				else{
					done=tm.importTable(impTable,1);
				}
				// importTable prints a database error itself and only answers false.
				if(!done){
					this.addAlertMessage("数据库表[ID:"+impTable.getId()+",表名称:"+impTable.getEglName()+"]导入失败");
					return IMPORT_FAILURE;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				this.addAlertMessage("数据库表导入失败:"+ex.getMessage());
				return IMPORT_FAILURE;
			}
			return IMPORT_SUCCESS;
		}else{
			addAlertMessage("数据库表导入对象为空或类型错误");
			return A_ImpExpObject.IMPORT_FAILURE;
		}
	}
}
