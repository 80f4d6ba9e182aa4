/*
 * Moves one report template between databases as a compact XML fragment. getExportXmlString reads
 * the template record, its fields, its actions, its field permission and its query assistant
 * through the manager singletons, and writes them under single-letter or named tags, with large
 * text Base64-encoded. getObjectFromXmlNode parses such a fragment back into a TemplateContainer.
 * importFromObject then writes that container through the same managers, reconciling fields and
 * actions against what already exists. Every manager call relies on the inherited conn, which each
 * method hands to a singleton with setConnection before using it.
 */
package net.zalrovia.impexp;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

import net.garvolor.y9.util.Y9Base64;
import net.zalrovia.eo.QueryAssisBean;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.manager.AssistantManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Export and import share one tag layout: the letter each export method writes for a value is the
 * letter its parse method matches, so a tag added or renamed on one side must change on the other.
 */
public class TemplateBean extends A_ImpExpObject {
    
    /**
     * Carries everything parsed from one exported template between getObjectFromXmlNode and
     * importFromObject. Fields stay null when their element was absent or unreadable, and
     * importFromObject checks each for null before use, except template.
     */
    public class TemplateContainer{
        /**
         * Filled from the single-letter elements A to W of the fragment. Import uses its Temp_Id
         * as the key for every later step.
         */
        Template template=null;
        /**
         * One entry per TemplateField element, in document order.
         */
        TemplateField[] templateFields=null;
        TemplateActionBean[] templateActions=null;
        /**
         * Already Base64-decoded permission text, or null when no non-blank Permission element was
         * present.
         */
        String permission=null;
        /**
         * Built from the id, name and desc attributes of QueryAssis. Its TempId is copied from the
         * template parsed so far.
         */
        QueryAssisBean queryAssisBean=null;
        /**
         * Raw comma-separated strings, one per Item element, later bound as six integers each.
         */
        ArrayList queryAssisItems=null;     
    }
    
    /**
     * Builds the fragment in one buffer: template body, then TemplateFields, TemplateAction,
     * Permission and QueryAssis. The template id arrives as a decimal string, so a non-numeric id
     * throws NumberFormatException before anything is read.
     */
    @Override
    public String getExportXmlString(String id) {
        StringBuffer xml = new StringBuffer();

        int tid = Integer.parseInt(id);

        TemplateManager tm = TemplateManager.getInstance();
        // The singleton is rebound to this object's connection on each call, so it reads from
        // whatever database conn currently points at.
        tm.setConnection(conn);

        // Contributes the bare A to W elements, or nothing when the template does not exist.
        String tempXml = getTemplateContent(tm, tid);
        xml.append(tempXml);

        // A null array omits the whole TemplateFields element, while an empty array still writes
        // an empty <TemplateFields></TemplateFields>.
        TemplateField[] fields = tm.getFullTempFieldsByTempId(tid);
        if (fields != null) {
            xml.append("<TemplateFields>");
            for (int i = 0; i < fields.length; i++) {
                xml.append("<TemplateField>");
                xml.append("<A>").append(fields[i].getTemp_Id()).append("</A>");
                xml.append("<B>").append(fields[i].getId()).append("</B>");
                xml.append("<C>").append(fields[i].getField_Id()).append("</C>");
                xml.append("<D>").append(fields[i].getAddField_Id()).append(
                        "</D>");
                xml.append("<E>").append(
                        StringTools.toXmlString(fields[i].getDisChinaName()))
                        .append("</E>");
                // Optional string columns are written only when not blank, so the importer sees no
                // element and leaves the property at its default. Names and aliases go through
                // toXmlString so that markup characters cannot break the fragment.
                if (!StringTools.isBlankStr(fields[i].getFormCtrlType())) {
                    xml.append("<F>").append(
                            StringTools.toXmlString(fields[i].getFormCtrlType()))
                            .append("</F>");
                }
                xml.append("<G>").append(
                        StringTools.toXmlString(fields[i].getFormCtrlName()))
                        .append("</G>");
                xml.append("<H>").append(
                        StringTools.toXmlString(fields[i].getFieldAlias()))
                        .append("</H>");
                if (!StringTools.isBlankStr(fields[i].getAddFieldAlias())) {
                    xml.append("<I>").append(
                            StringTools.toXmlString(fields[i].getAddFieldAlias()))
                            .append("</I>");
                }
                // The raw value is appended without escaping; the importer reads back only its
                // first character.
                xml.append("<J>").append(fields[i].getUseMethod())
                        .append("</J>");
                if (!StringTools.isBlankStr(fields[i].getOperator())) {
                    xml.append("<K>").append(
                            StringTools.toXmlString(fields[i].getOperator()))
                            .append("</K>");
                }
                xml.append("<L>").append(fields[i].getIsMustInput()).append(
                        "</L>");
                xml.append("<M>").append(fields[i].getIsParameter()).append(
                        "</M>");
                // Written from getCodeItem and read back by setIsCodeItem as a decimal integer.
                xml.append("<N>").append(fields[i].getCodeItem()).append("</N>");
                if (!StringTools.isBlankStr(fields[i].getAssisAlias())) {
                    xml.append("<O>").append(
                            StringTools.toXmlString(fields[i].getAssisAlias()))
                            .append("</O>");
                }
                if (!StringTools.isBlankStr(fields[i].getDisplayStyle())) {
                    xml.append("<P>").append(
                            StringTools.toXmlString(fields[i].getDisplayStyle()))
                            .append("</P>");
                }
                if (!StringTools.isBlankStr(fields[i].getExample())) {
                    xml.append("<Q>").append(
                            StringTools.toXmlString(fields[i].getExample()))
                            .append("</Q>");
                }
                if (!StringTools.isBlankStr(fields[i].getRoleId())) {
                    xml.append("<R>").append(
                            StringTools.toXmlString(fields[i].getRoleId()))
                            .append("</R>");
                }
                if (!StringTools.isBlankStr(fields[i].getPrintCell())) {
                    xml.append("<S>").append(
                            StringTools.toXmlString(fields[i].getPrintCell()))
                            .append("</S>");
                }
                // T must stay numeric, because the importer parses it with Integer.parseInt.
                xml.append("<T>").append(fields[i].getDisplayOrder()).append("</T>");
                xml.append("</TemplateField>");
            }
            xml.append("</TemplateFields>");
        }

        // Actions use descriptive tag names rather than letters; readTemplateActionBeanFromXmlNode
        // matches these exact names.
        TemplateActionBean[] actions = tm.getTemplateActionBean(tid, true);
        if (actions != null) {
            xml.append("<TemplateAction>");
            for (int i = 0; i < actions.length; i++) {
                xml.append("<Action>");
                xml.append("<Temp_Id>").append(actions[i].getTemp_Id()).append(
                        "</Temp_Id>");
                xml.append("<Id>").append(actions[i].getId()).append("</Id>");
                xml.append("<Action_Type>").append(actions[i].getActionType())
                        .append("</Action_Type>");
                xml.append("<Class>").append(actions[i].getActionClass())
                        .append("</Class>");
                xml.append("</Action>");
            }
            xml.append("</TemplateAction>");
        }
        // Permission export is best effort: any exception is printed and the rest of the fragment
        // is still produced without a Permission element.
        try{
        	TemplateDefineManager tdm=TemplateDefineManager.getInstance();
        	tdm.setConnection(conn);
        	String permission=tdm.getTemplateFieldPermission(tid);
        	if(permission!=null&&!permission.equals("")){
        		xml.append("<Permission>");
        		// Base64 keeps the permission text free of characters that would need XML
        		// escaping; import decodes it with the same class.
        		xml.append(Y9Base64.encode(permission));
        		xml.append("</Permission>");
        	}
        }catch (Exception ex){
        	ex.printStackTrace();
        }
        
        // At most one query assistant per template is exported, the one
        // getQueryAssistantByTemplate returns.
        AssistantManager asm=AssistantManager.getInstance();
        asm.setConnection(conn);
        QueryAssisBean aBean=asm.getQueryAssistantByTemplate(tid);
        if(aBean!=null){
        	// Id, name and description travel as attributes. The description is Base64-encoded, so
        	// newlines and quotes in it survive attribute parsing.
        	xml.append("<QueryAssis id=\"").append(aBean.getId());
        	xml.append("\" name=\"").append(StringTools.toXmlString(aBean.getAssisName())).append("\"");
        	xml.append(" desc=\"").append(Y9Base64.encode(aBean.getDescription())).append("\">");
        	
        	// Each entry is appended verbatim as the text of an Item. Import splits it on commas
        	// into six integers, so every entry must already be in that comma-separated form.
        	ArrayList items=asm.getCustomTempQuery1(aBean.getId());
        	
        	for(int i=0;i<items.size();i++){
        		xml.append("<Item>");
        		xml.append(items.get(i));
        		xml.append("</Item>");
        	}
        	
        	xml.append("</QueryAssis>");
        }

        // An empty buffer stays empty, so a missing template with no fields, actions, permission
        // or assistant yields "" rather than an empty <Template/>.
        if (xml.length() > 0) // 内容不为空时，加上根节点
            xml.insert(0, "<Template>").append("</Template>");
        return xml.toString();
    }

    /**
     * 获得模板的基本信息
     * @param tm TemplateManager
     * @param id int
     * @return String
     */
    private String getTemplateContent(TemplateManager tm, int id) {
        // Tags A to W written here are the template's own columns. getObjectFromXmlNode reads them
        // as direct children of Template, next to TemplateFields and the other named sections.
        StringBuffer xml = new StringBuffer();
        Template template = tm.getFullTemplateByKey(id);
        // Returns "" so the caller can still append sections; the root is added only if something
        // was written.
        if (template == null)
            return "";
        xml.append("<A>").append(template.getTemp_Id()).append("</A>");
        xml.append("<B>").append(template.getClass_Id()).append("</B>");
        xml.append("<C>").append(StringTools.toXmlString(template.getTemplateName())).append("</C>");
        xml.append("<D>").append(template.getAccessMethod()).append("</D>");
        // Large or markup-bearing columns such as HTML, rules, definitions and compiled content
        // are Base64-encoded. Short names use toXmlString, and numbers are written plainly.
        xml.append("<E>").append(Y9Base64.encode(template.getHtmlContent()))
                .append("</E>");
        if (!StringTools.isBlankStr(template.getDataRetrRule()))
            xml.append("<F>").append(
                    Y9Base64.encode(template.getDataRetrRule())).append(
                    "</F>");

        xml.append("<G>").append(
                Y9Base64.encode(template.getComponentDefine())).append("</G>");
        if (!StringTools.isBlankStr(template.getVariableDefine()))
            xml.append("<H>").append(
                    Y9Base64.encode(template.getVariableDefine()))
                    .append("</H>");
        if (!StringTools.isBlankStr(template.getInputParameter()))
            xml.append("<I>").append(
                    Y9Base64.encode(template.getInputParameter())).append(
                    "</I>");
        xml.append("<J>").append(template.getCacheTime()).append("</J>");
        if (!StringTools.isBlankStr(template.getAccessCondition()))
            xml.append("<K>").append(
                    Y9Base64.encode(template.getAccessCondition())).append(
                    "</K>");
        xml.append("<L>").append(template.getStatus()).append("</L>");
        if (!StringTools.isBlankStr(template.getAddDataRetrRule()))
            xml.append("<M>").append(
                    Y9Base64.encode(template.getAddDataRetrRule())).append(
                    "</M>");
        // The boolean is written as 1 or 0 because the importer feeds it to Integer.parseInt and
        // setMobileTemplate takes the int.
        xml.append("<N>").append(template.isMobileTemplate()?1:0).append(
                "</N>");
        if (!StringTools.isBlankStr(template.getSubmitTarget()))
            xml.append("<O>").append(
                    StringTools.toXmlString(template.getSubmitTarget()))
                    .append("</O>");
        if (!StringTools.isBlankStr(template.getFormular())) {
            xml.append("<P>").append(
                    Y9Base64.encode(template.getFormular())).append("</P>");
        }
        xml.append("<Q>").append(template.getItemTypePosition()).append(
                "</Q>");
        xml.append("<R>").append(
                Y9Base64.encode(template.getCompileContent())).append("</R>");
        if (!StringTools.isBlankStr(template.getRoleId())) {
            xml.append("<S>").append(
                    StringTools.toXmlString(template.getRoleId())).append(
                    "</S>");
        }
        if(!StringTools.isBlankStr(template.getRowRight())){
        	xml.append("<T>").append(StringTools.toXmlString(template.getRowRight()))
        		.append("</T>");
        }
        if(!StringTools.isBlankStr(template.getAppName())){
        	xml.append("<U>").append(
                    StringTools.toXmlString(template.getAppName())).append("</U>");
        }
		xml.append("<V>").append(template.getIsNeedLogin()).append("</V>");
		// Written as the string "1" or "0"; the importer treats only "1" as true.
		xml.append("<W>").append(template.isDataBinding()?"1":"0").append("</W>");//是否数据绑定
        return xml.toString();
    }

    /**
     * Walks the direct children of the Template node once, dispatching on element name. Returns
     * null when the node has no children, and also returns null when any value fails to parse or
     * decode, because the catch discards the partly built container.
     */
    @Override
    public Object getObjectFromXmlNode(Node nodeElement) {
    	TemplateContainer container=null;

        Configuration conf = Configuration.getInstance();
        // The save encoding is read from configuration; no later step uses it.
        String saveEncode = conf.getSaveEncoding();
        NodeList els = nodeElement.getChildNodes();
        if (els.getLength() > 0) {
        	container=new TemplateContainer();
            try {
                Template template = new Template();
                for (int x = 0; x < els.getLength(); x++) {
                    Node itemNode = els.item(x);
                    // Text and other non-element children between elements are skipped here.
                    if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                        // An element with no text child, such as <F></F>, is skipped, so the
                        // matching property keeps its default instead of being set to an empty
                        // string.
                        if (itemNode.getChildNodes().getLength() == 0)
                            continue; // 节点为空
                        
                        // Each value is the element's first child node. Numbers are parsed in base
                        // 10, so "007" becomes 7 and any non-digit text aborts the whole parse
                        // through the catch.
                        if (itemNode.getNodeName().equals("A")) {
	                        template
	                                .setTemp_Id(Integer.parseInt(itemNode
	                                        .getChildNodes().item(0)
	                                        .getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("B")) {
	                        template
	                                .setClass_Id(Integer.parseInt(itemNode
	                                        .getChildNodes().item(0)
	                                        .getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("C")) {
	                        template.setTemplateName(itemNode.getChildNodes()
	                                .item(0).getNodeValue());
	                    } else if (itemNode.getNodeName().equals("D")) {
	                        template.setAccessMethod(itemNode.getChildNodes()
	                                .item(0).getNodeValue());
	                    } else if (itemNode.getNodeName().equals("E")) {
	                        // The decoded string is turned back into bytes with the platform
	                        // default charset, since setHtmlContent takes a byte array.
	                        template
	                                .setHtmlContent((Y9Base64.decode(itemNode
	                                        .getChildNodes().item(0)
	                                        .getNodeValue()).getBytes()));
	                    } else if (itemNode.getNodeName().equals("F")) {
	                        template.setDataRetrRule(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("G")) {
	                        template.setComponentDefine(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("H")) {
	                        template.setVariableDefine(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("I")) {
	                        template.setInputParameter(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("J")) {
	                        template
	                                .setCacheTime(Integer.parseInt(itemNode
	                                        .getChildNodes().item(0)
	                                        .getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("K")) {
	                        template.setAccessCondition(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("L")) {
	                        template.setStatus(Integer.parseInt(itemNode.getChildNodes()
	                                .item(0).getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("M")) {
	                        template.setAddDataRetrRule(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("N")) {
	                        template
	                                .setMobileTemplate(Integer.parseInt(itemNode
	                                        .getChildNodes().item(0)
	                                        .getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("O")) {
	                        template.setSubmitTarget(itemNode.getChildNodes()
	                                .item(0).getNodeValue());
	                    } else if (itemNode.getNodeName().equals("P")) {
	                        template.setFormular(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue()));
	                    } else if (itemNode.getNodeName().equals("Q")) {
	                        template.setItemTypePosition(Integer.parseInt(
	                                itemNode.getChildNodes().item(0)
	                                .getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("R")) {
	                        template.setCompileContent(Y9Base64.decode(itemNode
	                                .getChildNodes().item(0).getNodeValue())
	                                .getBytes());
	                    } else if (itemNode.getNodeName().equals("S")) {
	                        template.setRoleId(itemNode.getChildNodes().item(0).getNodeValue());
	                    } else if (itemNode.getNodeName().equals("T")) {
	                        template.setRowRight(itemNode.getChildNodes().item(0).getNodeValue());
	                    } else if (itemNode.getNodeName().equals("U")) {
	                        template.setAppName(itemNode.getChildNodes().item(0).getNodeValue());
	                    } else if (itemNode.getNodeName().equals("V")) {
	                        template.setIsNeedLogin(Integer.parseInt(itemNode.getChildNodes()
	                                .item(0).getNodeValue(), 10));
	                    } else if (itemNode.getNodeName().equals("W")) {
	                        // Any value other than exactly "1", including "true", sets data
	                        // binding to false.
	                        template.setDataBinding(itemNode.getChildNodes().item(0).getNodeValue().equals("1")?true:false);
	                    } else if (itemNode.getNodeName().equals(
	                            "TemplateFields")) {
	                        // A null result comes from an empty TemplateFields element and leaves
	                        // container.templateFields null, which import treats as "no fields".
	                        TemplateField[] templateFields = readTemplateFieldFromXmlNode(itemNode);
	                        if (templateFields == null)
	                        	;
	                        else
	                        	container.templateFields=templateFields;
	                    } else if (itemNode.getNodeName().equals(
	                            "TemplateAction")) {
	                    	TemplateActionBean[] templateActions = readTemplateActionBeanFromXmlNode(itemNode);
	                        if (templateActions == null)
	                        	;
	                        else
	                            container.templateActions=templateActions;
	                    }else if (itemNode.getNodeName().equals("Permission")) {
	                    	String _permission=itemNode.getChildNodes()
	                    		.item(0).getNodeValue();
	                    	// A blank Permission is ignored so that container.permission stays
	                    	// null rather than decoding whitespace.
	                    	if(_permission!=null&&!_permission.trim().equals("")){
	                    		container.permission=Y9Base64.decode(_permission);
	                    	}
	                    }else if(itemNode.getNodeName().equals("QueryAssis")){
	                    	// The cast holds because the element-node check above has already
	                    	// passed.
	                    	Element el=(Element)itemNode;
	                    	String id=el.getAttribute("id");
	                    	String name=el.getAttribute("name");
	                    	String desc=el.getAttribute("desc");
	                    	container.queryAssisBean=new QueryAssisBean();
	                    	// The id attribute must be a decimal integer; a missing attribute
	                    	// gives "", whose parse fails and nulls the whole container.
	                    	container.queryAssisBean.setId(Integer.parseInt(id));
	                    	container.queryAssisBean.setAssisName(name);
	                    	// Uses the template id parsed so far, so A must come before
	                    	// QueryAssis; export writes the template body first, which keeps this
	                    	// order.
	                    	container.queryAssisBean.setTempId(template.getTemp_Id());
	                    	container.queryAssisBean.setDescription(Y9Base64.decode(desc));
	                    	container.queryAssisItems=readQueryAssisItems(itemNode);
	                    }
                        
                        // Reassigned after every element, so the container ends up holding this
                        // one Template instance regardless of which tags appeared.
                        container.template=template;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure discards everything parsed so far, so importFromObject receives null
                // and reports its type-error alert.
                container=null;
            }
            return container;
        } else
            return null;
    }

    /**
     * Builds one TemplateField for each child node of TemplateFields, then fills it from its
     * lettered children using the same layout the export loop writes.
     */
    private TemplateField[] readTemplateFieldFromXmlNode(Node nodeElement) {
        NodeList els = nodeElement.getChildNodes();
        // Returns null for an empty section so the caller leaves container.templateFields unset.
        if (els.getLength() == 0)
            return null;
        TemplateField[] fields = new TemplateField[els.getLength()];
        for (int i = 0; i < els.getLength(); i++) {
            NodeList fieldItems = els.item(i).getChildNodes();
            fields[i] = new TemplateField();

            for (int j = 0; j < fieldItems.getLength(); j++) {
                Node itemNode = fieldItems.item(j);
                if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                    // An empty element leaves the property at its default, mirroring the
                    // blank-skip on export.
                    if (itemNode.getChildNodes().getLength() == 0)
                        continue; // 节点为空
                    if (itemNode.getNodeName().equals("A")) {
                        fields[i]
                                .setTemp_Id(Integer.parseInt(itemNode
                                        .getChildNodes().item(0)
                                        .getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("B")) {
                        fields[i]
                                .setId(Integer.parseInt(itemNode.getChildNodes()
                                        .item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("C")) {
                        fields[i]
                                .setField_Id(Integer.parseInt(itemNode
                                        .getChildNodes().item(0).getNodeValue(),
                                        10));
                    } else if (itemNode.getNodeName().equals("D")) {
                        fields[i].setAddField_Id(Integer.parseInt(itemNode
                                .getChildNodes().item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("E")) {
                        fields[i].setDisChinaName(itemNode.getChildNodes()
                                .item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("F")) {
                        fields[i].setFormCtrlType(itemNode.getChildNodes()
                                .item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("G")) {
                        fields[i].setFormCtrlName(itemNode.getChildNodes()
                                .item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("H")) {
                        fields[i].setFieldAlias(itemNode.getChildNodes()
                                .item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("I")) {
                        fields[i].setAddFieldAlias(itemNode.getChildNodes()
                                .item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("J")) {
                        // Only the first character is kept, for example "Q" from <J>Q</J>; an
                        // empty string cannot reach here because empty elements are skipped above.
                        fields[i].setUseMethod(itemNode.getChildNodes().item(0)
                                .getNodeValue().charAt(0));
                    } else if (itemNode.getNodeName().equals("K")) {
                        fields[i].setOperator(itemNode.getChildNodes().item(0)
                                .getNodeValue());
                    } else if (itemNode.getNodeName().equals("L")) {
                        fields[i].setIsMustInput(Integer.parseInt(itemNode.getChildNodes()
                                .item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("M")) {
                        fields[i].setIsParameter(Integer.parseInt(itemNode.getChildNodes()
                                .item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("N")) {
                        // The N element written from getCodeItem is restored through
                        // setIsCodeItem.
                        fields[i].setIsCodeItem(Integer.parseInt(itemNode.getChildNodes()
                                .item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("O")) {
                        fields[i].setAssisAlias(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("P")) {
                        fields[i].setDisplayStyle(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("Q")) {
                        fields[i].setExample(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("R")) {
                        fields[i].setRoleId(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("S")) {
                    	fields[i].setPrintCell(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("T")) {
                        fields[i].setDisplayOrder(Integer.parseInt(itemNode.getChildNodes()
                                .item(0).getNodeValue(), 10));
                    }
                }
            }
        }
        return fields;
    }
    
    /**
     * Collects the text of each Item child as one string. Returns null rather than an empty list
     * when QueryAssis has no children, and import then skips the batch insert.
     */
    private ArrayList readQueryAssisItems(Node nodeElement){
    	ArrayList list=new ArrayList();
    	NodeList els = nodeElement.getChildNodes();
        if (els.getLength() == 0)
            return null;
        for (int i = 0; i < els.getLength(); i++) {
            NodeList fieldItems = els.item(i).getChildNodes();
            // The first child of an Item is its text node, which holds the comma-separated row
            // exported from getCustomTempQuery1.
            Node itemNode=fieldItems.item(0);
            
            list.add(itemNode.getNodeValue());
        }
    	return list;
    }

    /**
     * Same shape as the field reader: one bean per child of TemplateAction, filled by exact tag
     * names. Temp_Id, Id and Action_Type must be decimal integers.
     */
    private TemplateActionBean[] readTemplateActionBeanFromXmlNode(
            Node nodeElement) {
        NodeList els = nodeElement.getChildNodes();
        if (els.getLength() == 0)
            return null;
        // Array length equals the number of child nodes, so the fragment must have no text between
        // Action elements for every slot to hold a real action.
        TemplateActionBean[] actions = new TemplateActionBean[els.getLength()];
        for (int i = 0; i < els.getLength(); i++) {
            NodeList fieldItems = els.item(i).getChildNodes();
            actions[i] = new TemplateActionBean();

            for (int j = 0; j < fieldItems.getLength(); j++) {
                Node itemNode = fieldItems.item(j);
                
                if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (itemNode.getChildNodes().getLength() == 0)
                        continue; // 节点为空

                    if (itemNode.getNodeName().equals("Temp_Id")) {
                        actions[i].setTemp_Id(Integer.parseInt(itemNode
                                .getChildNodes().item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("Id")) {
                        actions[i].setId(Integer.parseInt(itemNode
                                .getChildNodes().item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("Action_Type")) {
                        actions[i].setActionType(Integer.parseInt(itemNode
                                .getChildNodes().item(0).getNodeValue(), 10));
                    } else if (itemNode.getNodeName().equals("Class")) {
                        actions[i].setActionClass(itemNode.getChildNodes()
                                .item(0).getNodeValue());
                    }
                }
            }
        }
        return actions;
    }

    /**
     * Writes in a fixed order: the template, then fields, actions, permission and query assistant.
     * Field and action errors only add alerts and the import goes on. A failure in permission or
     * query assistant saving returns IMPORT_FAILURE at once, after the earlier writes have already
     * been issued.
     */
    @Override
    public int importFromObject(Object impObject) {
        // A null container is what getObjectFromXmlNode returns for an empty or unparseable node,
        // so both cases end here with one alert.
        if (impObject == null || !(impObject instanceof TemplateContainer)) {
            this.addAlertMessage("模板导入对象为空或类型错误");
            return this.IMPORT_FAILURE;
        }

        TemplateContainer container=(TemplateContainer)impObject;
        
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);

        // Must run first: the reconciliation below looks up existing rows by this template's id.
        tm.importTemplate(container.template);

        // 模板字段：已存在的修改，新的添加，多余的删除
        TemplateField[] templateFields = container.templateFields;
        // Fields are matched by id as a decimal string. For example, existing {"1","2","3"} and
        // imported ids 2 and 4 give modField=[2] and addField=[4], and {"1","3"} remain for
        // deletion.
        HashMap eIds = tm.getExistFieldIdByTemplate(container.template.getTemp_Id());
        ArrayList addField = new ArrayList();
        ArrayList modField = new ArrayList();
        if (templateFields != null) {
                for (int j = 0; j < templateFields.length; j++) {
                    String id = templateFields[j].getId() + "";
                    if (eIds.containsKey(id)) {
                        modField.add(templateFields[j]);
                        // Removing each match leaves only the ids that the import no longer
                        // carries, which is exactly what deleteTemplateFields receives.
                        eIds.remove(id);
                    } else {
                        addField.add(templateFields[j]);
                    }
                }
        }

        // Runs in the order add, then modify, then delete. A failure stops the remaining field
        // steps, but actions and later steps still run.
        try {
                if (addField.size() > 0) {
                    // The second argument selects insert (0) or update (1) inside
                    // importTemplateFields.
                    tm.importTemplateFields(addField, 0);
                }
                if (modField.size() > 0) {
                    tm.importTemplateFields(modField, 1);
                }
                if (eIds.size() > 0) {
                    tm.deleteTemplateFields(container.template.getTemp_Id(), eIds);
                }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.addAlertMessage(ex.getMessage());
        }

        // 模板动作：已存在的修改，新的添加，多余的删除
        HashMap aIds = tm.getExistActionIdByTemplate(container.template.getTemp_Id());
        // Actions follow the same id-string reconciliation as fields. With no TemplateAction
        // section, every existing action id stays in aIds and is deleted.
        TemplateActionBean[] templateActions = container.templateActions;
        ArrayList addAction = new ArrayList();
        ArrayList modAction = new ArrayList();
        if (templateActions != null) {
                for (int j = 0; j < templateActions.length; j++) {
                    String id = templateActions[j].getId() + "";
                    if (aIds.containsKey(id)) {
                        modAction.add(templateActions[j]);
                        aIds.remove(id);
                    } else {
                        addAction.add(templateActions[j]);
                    }
                }
        }

        try {
            if (addAction.size() > 0) {
                tm.importTemplateActions(addAction, 0);
            }
            if (modAction.size() > 0) {
                tm.importTemplateActions(modAction, 1);
            }
            // Leftover ids are passed with the template id, so only this template's surplus
            // actions are targeted.
            if (aIds.size() > 0) {
                    tm.deleteTemplateActions(container.template.getTemp_Id(), aIds);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.addAlertMessage(ex.getMessage());
        }
        
        // Called even when container.permission is null, so the stored permission follows whatever
        // the import carries. An exception here fails the whole import.
        try{
        	TemplateDefineManager tdm=TemplateDefineManager.getInstance();
        	tdm.setConnection(conn);  
        	tdm.saveFieldPermission(container.template.getTemp_Id(), container.permission);
   
        }catch(Exception ex){
        	ex.printStackTrace();
        	this.addAlertMessage(ex.getMessage());
        	return this.IMPORT_FAILURE;
        }
        
        try{
        	AssistantManager asm=AssistantManager.getInstance();
        	asm.setConnection(conn);
        	
        	// The lookup by template id finds any assistant already attached, so there is at most
        	// one to replace.
        	QueryAssisBean aBean=asm.getQueryAssistantByTemplate(container.template.getTemp_Id());
        	if(aBean!=null){
        		// The flag is true only when the import carries no query assistant.
        		asm.deleteQueryAssistant(aBean.getId(),container.queryAssisBean==null);
        	}
        	
        	if(container.queryAssisBean!=null){
        	
	        	// After the delete above, an assistant that already existed is written back with
	        	// modifyQueryAssistant, while a new one is inserted.
	        	if(aBean!=null){
	        		asm.modifyQueryAssistant(container.queryAssisBean);
	        	}else {
	        		asm.insertQueryAssistant(container.queryAssisBean);
	        	}
        	
        	
	        	//批处理方式导入查询助手项目
	        	if(container.queryAssisItems!=null){
	        		// Items are written directly through conn as one JDBC batch rather than
	        		// through AssistantManager.
	        		PreparedStatement smtx=conn.prepareStatement("Insert into QueryAssisInput_sys(Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id) values(?,?,?,?,?,?)");
	        		try{
	        		for(int i=0;i<container.queryAssisItems.size();i++){
	        			// Each item must hold at least six comma-separated integers. For example,
	        			// "5,1,12,30,7,2" binds Id=5, SeqId=1, Temp_Id=12, TemplateField_Id=30,
	        			// List_Id=7 and ListField_Id=2.
	        			String[] values=((String)container.queryAssisItems.get(i)).split(",");
	        			// Only the first six values are bound. Surrounding spaces are trimmed, but
	        			// a missing or non-numeric value throws, and the outer catch turns that
	        			// into IMPORT_FAILURE.
	        			for(int j=0;j<6;j++){
	        				smtx.setInt(j+1,Integer.parseInt(values[j].trim()));
	        			}
	        			smtx.addBatch();
	        		}
	        		
	        		// All rows go in one executeBatch call. The finally block closes the statement
	        		// whether the batch succeeds or throws.
	        		smtx.executeBatch();
	        		}finally{
	        		ConnectionManager.close(smtx);
	        		}
	        	}
        	}
        	
        }catch (Exception ex){
        	ex.printStackTrace();
        	this.addAlertMessage(ex.getMessage());
        	// A query assistant failure is reported as a failed import, even though the template,
        	// fields, actions and permission were already written.
        	return this.IMPORT_FAILURE;
        }

        // Reached even when field or action reconciliation raised exceptions; those show up only
        // as alert messages.
        return this.IMPORT_SUCCESS;
    }

}
