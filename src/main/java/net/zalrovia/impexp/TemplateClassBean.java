/*
 * Exports and imports one template class as a TClass XML element through TemplateClassManager,
 * first handing the manager the inherited conn. Export loads the class by id. Parsing rebuilds a
 * TemplateClass from the element's children, and import writes that object back.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.TemplateClassManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateClassBean extends A_ImpExpObject{

	@Override
	public String getExportXmlString(String id) {
		StringBuffer xml=new StringBuffer();
		try{
			TemplateClassManager tcm=TemplateClassManager.getInstance();
			tcm.setConnection(conn);
			TemplateClass tClass=tcm.getTemplateClassByKey(Integer.parseInt(id));
			if(tClass==null)
				return "";
			xml.append("<TClass>");
			xml.append("<Id>").append(tClass.getId()).append("</Id>");
			xml.append("<ParentId>").append(tClass.getParentId()).append("</ParentId>");
			xml.append("<Name>").append(StringTools.toXmlString(tClass.getName())).append("</Name>");
			xml.append("<Hierarchy>").append(tClass.getHierarchy()).append("</Hierarchy>");
			xml.append("</TClass>");
		}catch(NumberFormatException ex){
			ex.printStackTrace();
		}
		return xml.toString();
	}

	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		// Null when the element has no children; otherwise matched tags set their property from
		// the first child's text, and empty or unknown tags leave it unset.
		TemplateClass tClass=null;
		NodeList nodes=nodeElement.getChildNodes();
		if(nodes.getLength()>0)
			tClass=new TemplateClass();
		for(int y=0;y<nodes.getLength();y++){
            Node tempNode = nodes.item(y);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
            	if(tempNode.getChildNodes().getLength()==0) continue;
                if(tempNode.getNodeName().equals("Id"))
                    tClass.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(),10));
                else if(tempNode.getNodeName().equals("ParentId"))
                    tClass.setParentId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
                else if(tempNode.getNodeName().equals("Name"))
                	tClass.setName(tempNode.getChildNodes().item(0).getNodeValue());
                else if(tempNode.getNodeName().equals("Hierarchy"))
                	tClass.setHierarchy(tempNode.getChildNodes().item(0).getNodeValue());
            }
		}
		return tClass;
	}

	@Override
	public int importFromObject(Object impObject) {
		if(impObject!=null&&impObject instanceof TemplateClass){
			TemplateClass tClass=(TemplateClass)impObject;
			TemplateClassManager tcm=TemplateClassManager.getInstance();
			tcm.setConnection(conn);
			// Mode 0 is used when no class has this id and mode 1 when one does; success is
			// returned once the manager call returns.
			TemplateClass _tClass=tcm.getTemplateClassByKey(tClass.getId());
			if(_tClass==null)
				tcm.importTemplateClass(tClass,0);
			else
				tcm.importTemplateClass(tClass, 1);
			return A_ImpExpObject.IMPORT_SUCCESS;
		}else{
			addAlertMessage("模板分类导入对象为空或类型错误");
			return A_ImpExpObject.IMPORT_FAILURE;
		}
	}

}
