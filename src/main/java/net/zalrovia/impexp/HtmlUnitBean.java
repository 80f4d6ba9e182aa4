/*
 * Converts one HTML unit between the form TemplateManager loads and saves and an HtmlUnit XML
 * element used by the import/export framework. Export writes the numeric fields as text, escapes
 * the name and description, and Base64-encodes the content and index area. Import reads child
 * elements back by name and inserts or updates by id. Both directions use the connection set on
 * the handler beforehand.
 */
package net.zalrovia.impexp;

import net.garvolor.y9.util.Y9Base64;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlUnitBean extends A_ImpExpObject {

	private static int oraConnState = Configuration.getInstance()
			.getDataBaseConnType();

	/**
	 * Returns "" when no unit has this id. An id that is not an integer throws
	 * NumberFormatException up to exportToXmlString, which then abandons the whole export. A blank
	 * IndexArea or Description is omitted, so importing that output leaves those fields unset.
	 */
	@Override
	public String getExportXmlString(String id) {
		StringBuffer xml = new StringBuffer();
		int hid = Integer.parseInt(id);
		TemplateManager tm = TemplateManager.getInstance();
		tm.setConnection(conn);

		HtmlUnit unit = tm.getFullHtmlUnit(hid);
		if (unit != null) {
			xml.append("<Id>").append(id).append("</Id>");
			xml.append("<Class_Id>").append(unit.getClassId())
					.append("</Class_Id>");
			xml.append("<UnitName>")
					.append(StringTools.toXmlString(unit.getUnitName()))
					.append("</UnitName>");
			xml.append("<Type>").append(unit.getType()).append("</Type>");
			xml.append("<Content>").append(Y9Base64.encode(unit.getContent()))
					.append("</Content>");
			if (!StringTools.isBlankStr(unit.getIndexArea())) {
				xml.append("<IndexArea>")
						.append(Y9Base64.encode(unit.getIndexArea()))
						.append("</IndexArea>");
			}
			xml.append("<TokenNumber>").append(unit.getTokenNumber())
					.append("</TokenNumber>");
			if (!StringTools.isBlankStr(unit.getDescription())) {
				xml.append("<Description>")
						.append(StringTools.toXmlString(unit.getDescription()))
						.append("</Description>");
			}
			xml.append("<State>").append(unit.getState()).append("</State>");

			if (xml.length() > 0) {
				xml.insert(0, "<HtmlUnit>").append("</HtmlUnit>");
			}
		}
		return xml.toString();
	}

	/**
	 * Reads only element children that have content, matched by exact name; unknown names are
	 * ignored, and an empty element such as Description with no text leaves its field at the
	 * HtmlUnit default. Any parse or decode error logs the stack trace and returns null.
	 */
	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		HtmlUnit unit = null;
		Configuration.getInstance().getSaveEncoding();
		NodeList nodes = nodeElement.getChildNodes();
		// A node with no children, or one whose values do not parse, yields null, and
		// importFromObject then fails the whole import. This includes whitespace text between
		// <HtmlUnit> elements, so the input must have no whitespace there.
		if (nodes.getLength() > 0) {
			unit = new HtmlUnit();
		}
		try {
			for (int y = 0; y < nodes.getLength(); y++) {
				Node tempNode = nodes.item(y);
				if (tempNode.getNodeType() != Node.ELEMENT_NODE
						|| tempNode.getChildNodes().getLength() == 0) {
					continue;
				}
				if (tempNode.getNodeName().equals("Id")) {
					// The id is kept from the export, and importFromObject uses it to choose
					// between inserting and updating.
					unit.setId(Integer.parseInt(tempNode.getChildNodes().item(0)
							.getNodeValue(), 10));
				} else if (tempNode.getNodeName().equals("Class_Id")) {
					unit.setClassId(Integer.parseInt(tempNode.getChildNodes()
							.item(0).getNodeValue()));
				} else if (tempNode.getNodeName().equals("UnitName")) {
					unit.setUnitName(tempNode.getChildNodes().item(0)
							.getNodeValue());
				} else if (tempNode.getNodeName().equals("Type")) {
					unit.setType(Integer.parseInt(tempNode.getChildNodes()
							.item(0).getNodeValue(), 10));
				} else if (tempNode.getNodeName().equals("Content")) {
					unit.setContent(Y9Base64.decode(tempNode
							.getChildNodes().item(0).getNodeValue()));
				} else if (tempNode.getNodeName().equals("IndexArea")) {
					unit.setIndexArea(Y9Base64.decode(tempNode
							.getChildNodes().item(0).getNodeValue()));
				} else if (tempNode.getNodeName().equals("TokenNumber")) {
					unit.setTokenNumber(Integer.parseInt(tempNode
							.getChildNodes().item(0).getNodeValue()));
				} else if (tempNode.getNodeName().equals("Description")) {
					unit.setDescription(tempNode.getChildNodes().item(0)
							.getNodeValue());
				} else if (tempNode.getNodeName().equals("State")) {
					unit.setState(Integer.parseInt(tempNode.getChildNodes()
							.item(0).getNodeValue()));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			unit = null;
		}
		return unit;
	}

	/**
	 * Looks up the unit by its imported id and calls importHtmlUnit with 0 when none exists, or
	 * with 1 when one does. Anything that is not an HtmlUnit, including null from a failed parse,
	 * adds an alert and returns IMPORT_FAILURE, which makes ExportImport roll back the whole file.
	 */
	@Override
	public int importFromObject(Object impObject) {
		// 确保类型正确
		if (impObject != null && impObject instanceof HtmlUnit) {
			HtmlUnit unit = (HtmlUnit) impObject;
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			HtmlUnit _unit =tm.getHtmlUnit(unit.getId());
			if (_unit ==null) {
				tm.importHtmlUnit(unit, 0);
			}else {
				tm.importHtmlUnit(unit, 1);
			}
		} else {
			addAlertMessage("HTML数据列表单元导入对象为空或类型错误");
			return A_ImpExpObject.IMPORT_FAILURE;
		}
		return A_ImpExpObject.IMPORT_SUCCESS;
	}

}
