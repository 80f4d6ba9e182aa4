/*
 * Turns one HTML unit class record into an HClass XML fragment and back, then writes an imported
 * record through HtmlUnitClassManager. getExportXmlString loads the record by numeric key over the
 * inherited conn. getObjectFromXmlNode rebuilds an HtmlUnitClass from the element's children.
 * importFromObject checks whether the key already exists to pick the manager's import mode. Each
 * method sets conn on the manager itself before using it.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlUnitClassBean extends A_ImpExpObject {
	@Override
	public String getExportXmlString(String id) {
		StringBuffer xml = new StringBuffer();

		try {
			HtmlUnitClassManager hcm = HtmlUnitClassManager.getInstance();
			hcm.setConnection(conn);
			// A non-numeric id throws here and is caught below, so the method then returns an
			// empty string, the same as for an unknown key.
			HtmlUnitClass hClass = hcm.getHtmlUnitClassByKey(Integer.parseInt(id));

			if (hClass != null) {
				xml.append("<Id>").append(hClass.getId()).append("</Id>");
				xml.append("<ParentId>").append(hClass.getParentId()).append("</ParentId>");
				xml.append("<Type>").append(hClass.getType()).append("</Type>");
				// Only the name is escaped with toXmlString; the numeric and other values are
				// written as they stand.
				xml.append("<Name>").append(StringTools.toXmlString(hClass.getName())).append("</Name>");
				xml.append("<Hierarchy>").append(hClass.getHierarchy()).append("</Hierarchy>");

				if (xml.length() > 0) {
					xml.insert(0, "<HClass>").append("</HClass>");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return xml.toString();
	}

	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		HtmlUnitClass hClass = null;

		NodeList nodes = nodeElement.getChildNodes();
		// A node with no children yields null; otherwise an object is made even when no tag below
		// matches.
		if (nodes.getLength() > 0) {
			hClass = new HtmlUnitClass();
		}

		for (int y = 0; y < nodes.getLength(); y++) {
			Node tempNode = nodes.item(y);
			if (tempNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			// An empty element such as <Name/> has no text child, so it is skipped and that field
			// keeps its default.
			if (tempNode.getChildNodes().getLength() == 0) {
				continue;
			}

			if (tempNode.getNodeName().equals("Id")) {
				hClass.setId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue(), 10));
			} else if (tempNode.getNodeName().equals("ParentId")) {
				hClass.setParentId(Integer.parseInt(tempNode.getChildNodes().item(0).getNodeValue()));
			} else if (tempNode.getNodeName().equals("Type")) {
				hClass.setType(tempNode.getChildNodes().item(0).getNodeValue());
			} else if (tempNode.getNodeName().equals("Name")) {
				hClass.setName(tempNode.getChildNodes().item(0).getNodeValue());
			} else if (tempNode.getNodeName().equals("Hierarchy")) {
				hClass.setHierarchy(tempNode.getChildNodes().item(0).getNodeValue());
			}
		}

		return hClass;
	}

	@Override
	public int importFromObject(Object impObject) {
		if ((impObject == null) || !(impObject instanceof HtmlUnitClass)) {
			addAlertMessage("模板分类导入对象为空或类型错误");

			return IMPORT_SUCCESS;
		}

		HtmlUnitClass hClass = (HtmlUnitClass) impObject;
		HtmlUnitClassManager hcm = HtmlUnitClassManager.getInstance();
		hcm.setConnection(conn);

		// Mode 0 is passed when no class with this id is stored and mode 1 when one is.
		HtmlUnitClass _hClass = hcm.getHtmlUnitClassByKey(hClass.getId());
		if (_hClass == null) {
			hcm.importHtmlUnitClass(hClass, 0);
		} else {
			hcm.importHtmlUnitClass(hClass, 1);
		}

		return IMPORT_SUCCESS;
	}

}
