/*
 * Exports a query list with its list items, link items and field expressions as one Query XML
 * fragment, and rebuilds and imports the same structure. getExportXmlString loads everything
 * through QueryListManager by list id and writes single-letter tags. getObjectFromXmlNode and its
 * three read helpers parse those tags into a QueryListContainer. importFromObject writes the list
 * and then reconciles each child set against what is already stored. Export and import must keep
 * each letter tag matched per level, because the same letter names different fields in the list,
 * item, link and expression elements.
 */
package net.zalrovia.impexp;

import java.util.ArrayList;
import java.util.HashMap;

import net.garvolor.y9.util.Y9Base64;
import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryListBean extends A_ImpExpObject {
	/**
	 * Carries the parsed list and its three child arrays from getObjectFromXmlNode to
	 * importFromObject; an array stays null when its section is absent or has no child nodes.
	 */
	public class QueryListContainer {
		QueryList queryList = null;

		ListItem[] listItems = null;

		ListLinkItem[] listLinkItems = null;

		ListFieldExpression[] expressions = null;
	}

	@Override
	public String getExportXmlString(String id) {
		StringBuffer xml = new StringBuffer();

		// Parsed outside any try, so a non-numeric id throws NumberFormatException to the caller
		// instead of returning an empty string.
		int qid = Integer.parseInt(id);

		QueryListManager qm = QueryListManager.getInstance();
		qm.setConnection(conn);
		QueryList qList = qm.getQueryListByKey(qid);

		if (qList == null) {
			return "";
		}

		xml.append("<A>").append(qList.getId()).append("</A>");
		xml.append("<B>").append(qList.getClassId()).append("</B>");
		// Free text goes through toXmlString for escaping, while the style sheet, attached HTML
		// and expressions are Base64 encoded further down.
		xml.append("<C>").append(StringTools.toXmlString(qList.getListName())).append("</C>");

		// Blank optional values are left out entirely; on import the missing tag means the
		// matching setter is never called and the field keeps its default.
		if (!StringTools.isBlankStr(qList.getSortFields())) {
			xml.append("<D>").append(qList.getSortFields()).append("</D>");
		}

		xml.append("<E>").append(qList.getPageSize()).append("</E>");
		xml.append("<F>").append(qList.getStyle()).append("</F>");
		xml.append("<G>").append(qList.getIsShowTitleName()).append("</G>");
		xml.append("<H>").append(qList.getShowSequence()).append("</H>");

		if (!StringTools.isBlankStr(qList.getStyleSheet())) {
			xml.append("<I>").append(Y9Base64.encode(qList.getStyleSheet())).append("</I>");
		}

		if (!StringTools.isBlankStr(qList.getAttachHtml())) {
			xml.append("<J>").append(Y9Base64.encode(qList.getAttachHtml())).append("</J>");
		}

		xml.append("<K>").append(qList.getPaginationId()).append("</K>");

		if (!StringTools.isBlankStr(qList.getMemo())) {
			xml.append("<L>").append(StringTools.toXmlString(qList.getMemo())).append("</L>");
		}

		// A failure loading list items is printed, and an empty string is returned as for an
		// unknown id.
		ListItem[] listItems = null;
		try {
			// This lookup takes the id as the original string, while the link and expression
			// lookups below take the parsed qid.
			listItems = qm.searchOneQueryListFields(id);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}

		if (listItems != null) {
			xml.append("<ListItems>");

			for (int i = 0; i < listItems.length; i++) {
				xml.append("<ListItem>");
				// Inside each ListItem the letters restart at A and map to item fields, so A here
				// is the item's list id, not the list-level tag of the same letter.
				xml.append("<A>").append(listItems[i].getListId()).append("</A>");
				xml.append("<B>").append(listItems[i].getListFieldId()).append("</B>");
				xml.append("<C>").append(listItems[i].getFieldId()).append("</C>");

				if (!StringTools.isBlankStr(listItems[i].getFieldAlias())) {
					xml.append("<D>").append(StringTools.toXmlString(listItems[i].getFieldAlias())).append("</D>");
				}

				if (!StringTools.isBlankStr(listItems[i].getColumnWidth())) {
					xml.append("<E>").append(listItems[i].getColumnWidth()).append("</E>");
				}

				xml.append("<F>").append(StringTools.toXmlString(listItems[i].getListItemName())).append("</F>");
				// Ints such as form control, no-wrap and display order are appended as decimal
				// text and parsed back in base 10 by readListFieldFromXmlNode.
				xml.append("<G>").append(listItems[i].getFormControl()).append("</G>");
				xml.append("<H>").append(listItems[i].getNoWrap()).append("</H>");
				xml.append("<I>").append(listItems[i].getShowZeroValue()).append("</I>");

				if (!StringTools.isBlankStr(listItems[i].getUrl())) {
					xml.append("<J>").append(StringTools.toXmlString(listItems[i].getUrl())).append("</J>");
				}

				if (!StringTools.isBlankStr(listItems[i].getLinkTarget())) {
					xml.append("<K>").append(StringTools.toXmlString(listItems[i].getLinkTarget())).append("</K>");
				}

				if (!StringTools.isBlankStr(listItems[i].getRoleId())) {
					xml.append("<L>").append(StringTools.toXmlString(listItems[i].getRoleId())).append("</L>");
				}

				if (!StringTools.isBlankStr(listItems[i].getLinkRoleId())) {
					xml.append("<M>").append(StringTools.toXmlString(listItems[i].getLinkRoleId())).append("</M>");
				}

				xml.append("<N>").append(listItems[i].getStatMethod()).append("</N>");
				xml.append("<O>").append(listItems[i].getDisplayOrder()).append("</O>");

				xml.append("</ListItem>");
			}

			xml.append("</ListItems>");
		}

		ListLinkItem[] listLinkItems = qm.getListLinkItemByListId(qid);
		if (listLinkItems != null) {
			// The section tag is LikItems, and getObjectFromXmlNode matches that exact name when
			// reading it back.
			xml.append("<LikItems>");

			for (int i = 0; i < listLinkItems.length; i++) {
				xml.append("<LikItem>");
				xml.append("<A>").append(listLinkItems[i].getListId()).append("</A>");
				xml.append("<B>").append(listLinkItems[i].getListFieldId()).append("</B>");
				xml.append("<C>").append(listLinkItems[i].getLinkId()).append("</C>");
				xml.append("<D>").append(listLinkItems[i].getFieldId()).append("</D>");

				if (!StringTools.isBlankStr(listLinkItems[i].getFieldAlias())) {
					xml.append("<E>").append(StringTools.toXmlString(listLinkItems[i].getFieldAlias())).append("</E>");
				}

				if (!StringTools.isBlankStr(listLinkItems[i].getListParamName())) {
					xml.append("<F>").append(StringTools.toXmlString(listLinkItems[i].getListParamName())).append("</F>");
				}

				xml.append("<G>").append(listLinkItems[i].getParaType()).append("</G>");

				xml.append("</LikItem>");
			}

			xml.append("</LikItems>");
		}

		ListFieldExpression[] expressions = qm.getListFieldExpressionByListId(qid);
		if (expressions != null) {
			xml.append("<Expressions>");

			for (int i = 0; i < expressions.length; i++) {
				xml.append("<Expression>");
				xml.append("<A>").append(expressions[i].getList_Id()).append("</A>");
				xml.append("<B>").append(expressions[i].getListFieldId()).append("</B>");

				// Expression texts are Base64 encoded like the style sheet, and omitted when
				// blank.
				if (!StringTools.isBlankStr(expressions[i].getExpression())) {
					xml.append("<C>").append(Y9Base64.encode(expressions[i].getExpression())).append("</C>");
				}

				if (!StringTools.isBlankStr(expressions[i].getCompileExpression())) {
					xml.append("<D>").append(Y9Base64.encode(expressions[i].getCompileExpression())).append("</D>");
				}

				xml.append("</Expression>");
			}

			xml.append("</Expressions>");
		}

		if (xml.length() > 0) {
			xml.insert(0, "<Query>").append("</Query>");
		}

		return xml.toString();
	}

	@Override
	public Object getObjectFromXmlNode(Node nodeElement) {
		QueryListContainer container = null;
		Configuration.getInstance().getSaveEncoding();

		NodeList els = nodeElement.getChildNodes();

		if (els.getLength() > 0) {
			// A container is returned whenever the node has any child at all, even if that child
			// is only whitespace.
			container = new QueryListContainer();

			try {
				QueryList qList = new QueryList();
				for (int x = 0; x < els.getLength(); x++) {
					Node itemNode = els.item(x);
					if (itemNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}

					if (itemNode.getChildNodes().getLength() == 0) {
						continue;
					}

					// Tags are matched by exact, case-sensitive name, and an unknown tag is
					// ignored.
					if (itemNode.getNodeName().equals("A")) {
						qList.setId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("B")) {
						qList.setClassId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("C")) {
						qList.setListName(itemNode.getChildNodes().item(0).getNodeValue());
					} else if (itemNode.getNodeName().equals("D")) {
						qList.setSortFields(itemNode.getChildNodes().item(0).getNodeValue());
					} else if (itemNode.getNodeName().equals("E")) {
						// Numeric tags are parsed in base 10; a non-numeric value throws into the
						// catch below, which discards the whole container and returns null.
						qList.setPageSize(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("F")) {
						qList.setStyle(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("G")) {
						qList.setIsShowTitleName(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("H")) {
						qList.setShowSequence(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("I")) {
						qList.setStyleSheet(Y9Base64.decode(itemNode.getChildNodes().item(0).getNodeValue()));
					} else if (itemNode.getNodeName().equals("J")) {
						qList.setAttachHtml(Y9Base64.decode(itemNode.getChildNodes().item(0).getNodeValue()));
					} else if (itemNode.getNodeName().equals("K")) {
						qList.setPaginationId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
					} else if (itemNode.getNodeName().equals("L")) {
						qList.setMemo(itemNode.getChildNodes().item(0).getNodeValue());
					} else if (itemNode.getNodeName().equals("ListItems")) {
						// A ListItems element with no child nodes gives null here, leaving
						// container.listItems null.
						ListItem[] listItems = readListFieldFromXmlNode(itemNode);
						if (listItems != null) {
							container.listItems = listItems;
						}
					} else if (itemNode.getNodeName().equals("LikItems")) {
						ListLinkItem[] listLinkItems = readListLinkFromXmlNode(itemNode);
						if (listLinkItems != null) {
							container.listLinkItems = listLinkItems;
						}
					} else if (itemNode.getNodeName().equals("Expressions")) {
						ListFieldExpression[] expressions = readExpressionFromXmlNode(itemNode);
						if (expressions != null) {
							container.expressions = expressions;
						}
					}

					// Assigned only after an element child with content is seen, so queryList
					// stays null when there is none, and importFromObject then rejects the
					// container.
					container.queryList = qList;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

			return container;
		} else {
			return null;
		}
	}

	private ListItem[] readListFieldFromXmlNode(Node nodeElement) {
		NodeList els = nodeElement.getChildNodes();

		if (els.getLength() == 0) {
			return null;
		}

		// The array has one slot per child node of any type, so whitespace text between ListItem
		// elements also gets a ListItem; such nodes have no children, so their entries keep every
		// field at its default.
		ListItem[] fields = new ListItem[els.getLength()];

		for (int i = 0; i < els.getLength(); i++) {
			NodeList fieldItems = els.item(i).getChildNodes();

			fields[i] = new ListItem();
			for (int j = 0; j < fieldItems.getLength(); j++) {
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				if (itemNode.getChildNodes().getLength() == 0) {
					continue;
				}

				if (itemNode.getNodeName().equals("A")) {
					fields[i].setListId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("B")) {
					fields[i].setListFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("C")) {
					fields[i].setFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("D")) {
					fields[i].setFieldAlias(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("E")) {
					fields[i].setColumnWidth(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("F")) {
					fields[i].setListItemName(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("G")) {
					fields[i].setFormControl(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("H")) {
					fields[i].setNoWrap(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("I")) {
					fields[i].setShowZeroValue(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("J")) {
					fields[i].setUrl(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("K")) {
					fields[i].setLinkTarget(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("L")) {
					fields[i].setRoleId(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("M")) {
					fields[i].setLinkRoleId(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("N")) {
					fields[i].setStatMethod(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("O")) {
					fields[i].setDisplayOrder(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				}
			}
		}

		return fields;
	}

	private ListLinkItem[] readListLinkFromXmlNode(Node nodeElement) {
		NodeList els = nodeElement.getChildNodes();

		if (els.getLength() == 0) {
			return null;
		}

		// Sized and filled the same way as readListFieldFromXmlNode, with one ListLinkItem per
		// child node, element or not.
		ListLinkItem[] links = new ListLinkItem[els.getLength()];

		for (int i = 0; i < els.getLength(); i++) {
			NodeList fieldItems = els.item(i).getChildNodes();

			links[i] = new ListLinkItem();

			for (int j = 0; j < fieldItems.getLength(); j++) {
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				if (itemNode.getChildNodes().getLength() == 0) {
					continue;
				}

				if (itemNode.getNodeName().equals("A")) {
					links[i].setListId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("B")) {
					links[i].setListFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("C")) {
					links[i].setLinkId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("D")) {
					links[i].setFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("E")) {
					links[i].setFieldAlias(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("F")) {
					links[i].setListParamName(itemNode.getChildNodes().item(0).getNodeValue());
				} else if (itemNode.getNodeName().equals("G")) {
					links[i].setParaType(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				}
			}
		}

		return links;
	}

	/**
	 * Exceptions propagate to the catch in getObjectFromXmlNode, which then returns null for the
	 * whole node.
	 */
	private ListFieldExpression[] readExpressionFromXmlNode(Node nodeElement) throws Exception {
		NodeList els = nodeElement.getChildNodes();

		if (els.getLength() == 0) {
			return null;
		}

		// Uses the same one-entry-per-child-node sizing as the other two readers.
		ListFieldExpression[] exps = new ListFieldExpression[els.getLength()];

		Configuration.getInstance().getSaveEncoding();

		for (int i = 0; i < els.getLength(); i++) {
			NodeList fieldItems = els.item(i).getChildNodes();

			exps[i] = new ListFieldExpression();

			for (int j = 0; j < fieldItems.getLength(); j++) {
				Node itemNode = fieldItems.item(j);
				if (itemNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				if (itemNode.getChildNodes().getLength() == 0) {
					continue;
				}

				if (itemNode.getNodeName().equals("A")) {
					exps[i].setList_Id(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("B")) {
					exps[i].setListFieldId(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue(), 10));
				} else if (itemNode.getNodeName().equals("C")) {
					// Reverses the Y9Base64.encode applied to tags C and D on export.
					exps[i].setExpression(Y9Base64.decode(itemNode.getChildNodes().item(0).getNodeValue()));
				} else if (itemNode.getNodeName().equals("D")) {
					exps[i].setCompileExpression(Y9Base64.decode(itemNode.getChildNodes().item(0).getNodeValue()));
				}
			}
		}

		return exps;
	}

	@Override
	public int importFromObject(Object impObject) {
		if ((impObject == null) || !(impObject instanceof QueryListContainer)) {
			addAlertMessage("查询列表导入对象为空或类型错误");

			return IMPORT_FAILURE;
		}

		QueryListContainer container = (QueryListContainer) impObject;

		QueryList queryList = container.queryList;
		if (queryList == null) {
			addAlertMessage("查询列表导入对象为空或类型错误");

			return IMPORT_FAILURE;
		}

		QueryListManager qm = QueryListManager.getInstance();
		qm.setConnection(conn);
		// The list itself is written before its children, and its id is then used to fetch the
		// stored child ids for each reconcile pass below.
		qm.importQueryList(queryList);

		/**
		 * Add List Fields/Items
		 */
		ListItem[] listItems = container.listItems;
		// Each child set is reconciled the same way: imported entries whose key is in the stored
		// map are modified with mode 1, others are added with mode 0, and keys left in the map are
		// deleted. For stored field ids 3 and 5 and imported ids 3 and 7, field 3 is modified, 7
		// is added and 5 is deleted.
		HashMap fields = qm.getExistListFieldIds(queryList.getId());
		ArrayList addField = new ArrayList();
		ArrayList modField = new ArrayList();

		// With a null listItems array nothing is added or modified, and every stored field id for
		// the list remains to be deleted.
		if (listItems != null) {
			for (int i = 0; i < listItems.length; i++) {
				// The lookup key is the list field id as text, e.g. "7".
				String id = listItems[i].getListFieldId() + "";
				if (fields.containsKey(id)) {
					modField.add(listItems[i]);
					// Removing the matched key leaves only stored ids absent from the import for
					// deletion; an id repeated in the import is not found the second time and goes
					// to the add list.
					fields.remove(id);
				} else {
					addField.add(listItems[i]);
				}
			}
		}

		// A failure in this block adds an alert and lets link items and expressions still run; the
		// method returns IMPORT_SUCCESS either way.
		try {
			if (addField.size() > 0) {
				qm.importListItems(addField, 0);
			}
			if (modField.size() > 0) {
				qm.importListItems(modField, 1);
			}
			if (fields.size() > 0) {
				qm.deleteListItems(queryList.getId(), fields);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			addAlertMessage(ex.getMessage());
		}

		/**
		 * Add LinkItems
		 */
		ListLinkItem[] listLinkItems = container.listLinkItems;
		HashMap lIds = qm.getExistLinkItemsIds(queryList.getId());
		ArrayList addItems = new ArrayList();
		ArrayList modItems = new ArrayList();

		if (listLinkItems != null) {
			for (int j = 0; j < listLinkItems.length; j++) {
				// Link items are keyed by list field id and link id together, e.g. field 4 with
				// link 12 gives "4_12", so links on the same field are told apart by link id.
				String id = listLinkItems[j].getListFieldId() + "_" + listLinkItems[j].getLinkId();
				if (lIds.containsKey(id)) {
					modItems.add(listLinkItems[j]);
					lIds.remove(id);
				} else {
					addItems.add(listLinkItems[j]);
				}
			}
		}

		try {
			if (addItems.size() > 0) {
				qm.importLinkItems(addItems, 0);
			}
			if (modItems.size() > 0) {
				qm.importLinkItems(modItems, 1);
			}
			if (lIds.size() > 0) {
				qm.deleteLinkItems(queryList.getId(), lIds);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			addAlertMessage(ex.getMessage());
		}

		/**
		 * Add FieldExpression
		 */
		ListFieldExpression[] expressions = container.expressions;
		// Expressions are keyed by list field id alone, as list items are.
		HashMap eIds = qm.getExistFieldExpressionIds(queryList.getId());
		ArrayList addExps = new ArrayList();
		ArrayList modExps = new ArrayList();

		if (expressions != null) {
			for (int j = 0; j < expressions.length; j++) {
				String id = expressions[j].getListFieldId() + "";
				if (eIds.containsKey(id)) {
					modExps.add(expressions[j]);
					eIds.remove(id);
				} else {
					addExps.add(expressions[j]);
				}
			}
		}

		// Errors here are reported only as alerts, as in the two blocks above.
		try {
			if (addExps.size() > 0) {
				qm.importFieldExpression(addExps, 0);
			}
			if (modExps.size() > 0) {
				qm.importFieldExpression(modExps, 1);
			}
			if (eIds.size() > 0) {
				qm.deleteFieldExpression(queryList.getId(), eIds);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			addAlertMessage(ex.getMessage());
		}

		return IMPORT_SUCCESS;
	}

}
