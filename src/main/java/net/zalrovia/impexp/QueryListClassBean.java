/*
 * Moves one query list class between the database and an XML fragment. getExportXmlString loads
 * the class by numeric id through QueryListManager and writes it as an LClass element.
 * getObjectFromXmlNode rebuilds a QueryListClass from such an element's children, and
 * importFromObject writes that object back through the same manager. Both the export and the
 * import hand the inherited conn to the manager before using it.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.QueryListClass;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryListClassBean extends A_ImpExpObject{

	/**
	 * A non-numeric id makes parseInt throw; the exception is printed and the empty buffer is
	 * returned, the same result as when no class has that id.
	 */
	@Override
	public String getExportXmlString(String id) {
		StringBuffer xml=new StringBuffer();
		try{
			QueryListManager tcm=QueryListManager.getInstance();
			tcm.setConnection(conn);
			QueryListClass qClass=tcm.getQueryListClassByKey(Integer.parseInt(id));
			if(qClass!=null){
				xml.append("<Id>").append(qClass.getId()).append("</Id>");
				xml.append("<ParentId>").append(qClass.getParentId()).append("</ParentId>");
				xml.append("<Name>").append(StringTools.toXmlString(qClass.getName())).append("</Name>");
				xml.append("<Hierarchy>").append(qClass.getHierarchy()).append("</Hierarchy>");
				if(xml.length()>0)
					xml.insert(0, "<LClass>").append("</LClass>");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return xml.toString();
	}

	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		// Returns null when the element has no children at all. Otherwise each child element named
		// Id, ParentId, Name or Hierarchy sets the matching property from its first child's text.
		// Empty elements are skipped and other names are ignored, so a missing tag leaves that
		// property at the object's default.
		QueryListClass qClass=null;
		NodeList nodes=nodeElement.getChildNodes();
		if(nodes.getLength()>0)
			qClass=new QueryListClass();
		for(int y=0;y<nodes.getLength();y++){
            Node tempNode = nodes.item(y);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
            	if(tempNode.getChildNodes().getLength()==0) continue;
                if(tempNode.getNodeName().equals("Id"))
                    qClass.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
                else if(tempNode.getNodeName().equals("ParentId"))
                    qClass.setParentId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
                else if(tempNode.getNodeName().equals("Name"))
                	qClass.setName(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("Hierarchy"))
                	qClass.setHierarchy(tempNode.getChildNodes().item(0).getNodeValue());
            }
		}
		return qClass;
	}

	@Override
	public int importFromObject(Object impObject) {
		if(impObject!=null&&impObject instanceof QueryListClass){
			QueryListClass qClass=(QueryListClass)impObject;
			QueryListManager qcm=QueryListManager.getInstance();
			qcm.setConnection(conn);
			// Mode 0 is used when no class with this id exists yet and mode 1 when one does;
			// IMPORT_SUCCESS follows whenever the manager call returns.
			QueryListClass _qClass=qcm.getQueryListClassByKey(qClass.getId());
			if(_qClass==null)
				qcm.importQueryListClass(qClass,0);
			else
				qcm.importQueryListClass(qClass, 1);
			return A_ImpExpObject.IMPORT_SUCCESS;
		}else{
			addAlertMessage("查询列表分类导入对象为空或类型错误");
			return A_ImpExpObject.IMPORT_FAILURE;
		}
	}

}
