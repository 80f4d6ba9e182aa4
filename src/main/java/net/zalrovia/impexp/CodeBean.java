/*
 * Moves a data dictionary between databases as XML. The dictionary is a main code plus its items.
 * Export reads the main record by alias and id and writes single-letter tags inside a Code
 * element. getObjectFromXmlNode reads the same tags into a CodeContainer, and importFromObject
 * writes that container back. Import inserts or updates the main code, found by alias, then brings
 * the item table in line: matching codes are updated, existing codes not in the XML are deleted,
 * and new ones are added. The dictionary cache for the alias is cleared afterwards.
 */
package net.zalrovia.impexp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.gartania.db.CodeFactory;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.zalrovia.manager.CodeManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CodeBean extends A_ImpExpObject {

    public CodeBean(){
        super();
    }

    /**
     * Carries a parsed dictionary from getObjectFromXmlNode to importFromObject. itemsMap is keyed
     * by item code, which importFromObject uses to match items against the database.
     */
    public class CodeContainer{
        CodeDefine code=null;
        String mainTableName=null;
        String itemTableName=null;
        HashMap itemsMap=new HashMap();
    }

    /**
     * id must be "alias,codeId"; for example "area,12" gives alias "area" and id "12". The split
     * runs before the try block, so an id without a comma throws out of this method.
     */
    public String getExportXmlString(String id) {
        StringBuffer xml=new StringBuffer();
        int pos=id.indexOf(",");
        String alias=id.substring(0,pos);
        String cId=id.substring(pos+1);
        CodeManager cm=CodeManager.getInstance();
        cm.setConnection(conn);
        String[] tableNames=null;
        try{
            // Index 0 is the main table and index 1 the item table. A null result leaves the
            // buffer empty and returns "".
            tableNames=cm.getTablesByMainAlias(alias);
            if(tableNames!=null){
                CodeDefine code = cm.getMainCode(tableNames[0],cId);
                // Only a found record with a positive id is written; otherwise "" is returned.
                if(code!=null&&code.getId()>0){
                    xml.append("<MTab>").append(tableNames[0]).append("</MTab>");
                    xml.append("<ITab>").append(tableNames[1]).append("</ITab>");
                    xml.append("<A>").append(StringTools.toXmlString(code.getCnName())).append("</A>");
                    xml.append("<B>").append(code.getCodeType()).append("</B>");
                    xml.append("<C>").append(code.getAlias()).append("</C>");
                    xml.append("<D>").append(code.getMainAlias()).append("</D>");
                    // The names and the URL are escaped; every other value is appended as is.
                    xml.append("<E>").append(StringTools.toXmlString(code.getXmlUrl())).append("</E>");
                    xml.append("<F>").append(code.getModiStatus()).append("</F>");
                    // G is written only when present, and the parser leaves classGuid unset when G
                    // is missing.
                    if(code.getClassGuid()!=null){
                        xml.append("<G>").append(code.getClassGuid()).append("</G>");
                    }
                    //导出字典项
                    CodeItem[] codeItems=cm.getCodeItemByTabAndId(tableNames[1], code.getId());
                    // A null array writes no Items element. An empty array writes an empty Items
                    // element, which the parser skips because it has no children.
                    if(codeItems!=null){
                        xml.append("<Items>");
                        for (int i = 0; i < codeItems.length; i++){
                            xml.append("<Item>");
                            xml.append("<A>").append(codeItems[i].getCode()).append("</A>");
                            xml.append("<B>").append(StringTools.toXmlString(codeItems[i].getItemName())).append("</B>");
                            xml.append("<C>").append(codeItems[i].getItemType()).append("</C>");
                            xml.append("<D>").append(codeItems[i].getPyName()).append("</D>");
                            xml.append("</Item>");
                        }
                        xml.append("</Items>");
                    }
                }
                // The Code wrapper is added only at the end. An exception is printed and whatever
                // was appended before it is returned without the wrapper.
                if(xml.length()>0)
                   xml.insert(0,"<Code>").append("</Code>");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return xml.toString();
    }

    /**
     * Returns null for a node with no children; otherwise always returns a container.
     */
    public Object getObjectFromXmlNode(Node nodeElement) {
        CodeContainer container=null;
        NodeList els=nodeElement.getChildNodes();
        if(els.getLength()>0)
            container=new CodeContainer();
        else
            return null;
        // A NumberFormatException from B or F jumps to the catch before code is assigned. The
        // container is then returned with code null, which importFromObject reports as a failure.
        try{
            CodeDefine code=new CodeDefine();
            for(int x=0;x<els.getLength();x++){
                Node itemNode=els.item(x);
                // Empty tags are skipped, so their fields keep the CodeDefine defaults. Each value
                // is the text of the element's first child.
                if(itemNode.getNodeType()!=Node.ELEMENT_NODE||itemNode.getChildNodes().getLength()==0)
                    continue;
                if(itemNode.getNodeName().equals("MTab"))
                    container.mainTableName = itemNode.getChildNodes().item(0).getNodeValue();
                else if(itemNode.getNodeName().equals("ITab"))
                    container.itemTableName = itemNode.getChildNodes().item(0).getNodeValue();
                else if(itemNode.getNodeName().equals("A"))
                    code.setCnName(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("B"))
                    code.setCodeType(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue()));
                else if(itemNode.getNodeName().equals("C"))
                    code.setAlias(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("D"))
                    code.setMainAlias(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("E"))
                    code.setXmlUrl(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("F"))
                    code.setModiStatus(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue()));
                else if(itemNode.getNodeName().equals("G"))
                    code.setClassGuid(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("Items")){
                    // Only the map is used; the returned array is ignored.
                    readCodeItemFromXmlNode(container.itemsMap, itemNode);
                }
            }
            container.code=code;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return container;
    }
    /**
     * Every element child of Items gets a CodeItem; whitespace text between them is skipped. When
     * two items share a code, the later one replaces the earlier one in the map.
     */
    private CodeItem[] readCodeItemFromXmlNode(HashMap keys, Node nodeElement){
        NodeList els=nodeElement.getChildNodes();
        if(els.getLength()==0){
            return null;
        }
        // Sized to all child nodes, text nodes included, so slots for whitespace stay null.
        CodeItem[] items=new CodeItem[els.getLength()];
        for(int i=0;i<els.getLength();i++){
            if(els.item(i).getNodeType()!=Node.ELEMENT_NODE)
                continue;
            NodeList fieldItems=els.item(i).getChildNodes();
            items[i]=new CodeItem();
            for(int j=0;j<fieldItems.getLength();j++){
                Node itemNode=fieldItems.item(j);
                if(itemNode.getNodeType()!=Node.ELEMENT_NODE||itemNode.getChildNodes().getLength()==0)
                    continue;
                if(itemNode.getNodeName().equals("A"))
                    items[i].setCode(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("B"))
                    items[i].setItemname(itemNode.getChildNodes().item(0).getNodeValue());
                else if(itemNode.getNodeName().equals("C"))
                    items[i].setItemType(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue()));
                else if(itemNode.getNodeName().equals("D"))
                    items[i].setPyName(itemNode.getChildNodes().item(0).getNodeValue());
            }
            keys.put(items[i].getCode(),items[i]);
        }
        return items;
    }

    /**
     * Order: upsert the main code, read its current items, sort them into update and delete lists,
     * add what is left, then update, then delete. Example: the database holds codes 01 and 02 and
     * the XML holds 02 and 03, so 03 is added, 02 is updated and 01 is deleted.
     */
    public int importFromObject(Object impObject){
        if(impObject!=null&&impObject instanceof CodeContainer){
            CodeContainer container=(CodeContainer)impObject;
            CodeDefine code=container.code;
            try{
                CodeManager cm=CodeManager.getInstance();
                cm.setConnection(conn);
                //千万注意，如果不是导入相同的编码信息，禁止修改主字典的ID
                CodeDefine _code=cm.getMainCodeByAlias(container.mainTableName, code.getAlias());
                if(_code==null){
                     cm.addMainCode(container.mainTableName,code);
                     // Re-read after the insert to get the id the database assigned. If this
                     // lookup returns null, the next line throws and the import fails through the
                     // catch.
                     _code=cm.getMainCodeByAlias(container.mainTableName, code.getAlias());
                     code.setId(_code.getId());
                }
                else{
                    code.setId(_code.getId());
                    cm.modifyMainCode(container.mainTableName,code);
                }
                HashMap keys=container.itemsMap;
                // Existing items are looked up by the id now stored on code.
                CodeItem[] _codeItems=cm.getCodeItemByTabAndId(container.itemTableName, code.getId());
                ArrayList modItems=new ArrayList(), deleteItems=new ArrayList();
                if(_codeItems!=null){
                    for(int j=0;j<_codeItems.length;j++){
                        // Matched entries are removed from keys, so after this loop keys holds
                        // only codes that are new to the database.
                        if(keys.containsKey(_codeItems[j].getCode())){
                           CodeItem item=(CodeItem)keys.get(_codeItems[j].getCode());
                           // Both updated and added items get the main code's id through setId.
                           item.setId(_code.getId());
                           modItems.add(keys.get(item.getCode()));
                           keys.remove(_codeItems[j].getCode());
                        }
                        else{
                           deleteItems.add(_codeItems[j]);
                        }
                    }
                }
                //新增剩余的字典项
                if(keys.size()>0){
                    Iterator its=keys.keySet().iterator();
                    while(its.hasNext()){
                        CodeItem item=(CodeItem)keys.get(its.next());
                        item.setId(_code.getId());
                        cm.addCodeItem(container.itemTableName, item);
                    }
                }
                if(modItems.size()>0){
                    cm.updateCodeItems(container.itemTableName, modItems);
                }
                if(deleteItems.size()>0){
                    cm.delteCodeItems(container.itemTableName, deleteItems);
                }
            }catch(Exception ex){
              ex.printStackTrace();
              addAlertMessage("数据字典导入失败:"+ex.getMessage());
              return this.IMPORT_FAILURE;
            }finally{
              // In finally, so the cache is cleared whether the import succeeds or fails, as long
              // as code is not null.
              if(code!=null)
                CodeFactory.clearCacheByAlias(code.getMainAlias(),code.getAlias());
            }
        }
        else{
          addAlertMessage("字典对象为空或类型错误");
          // A null or wrong-type argument returns IMPORT_FAILURE, as does an exception during add
          // or update.
          return this.IMPORT_FAILURE;
        }
        return this.IMPORT_SUCCESS;
    }
}
