/*
 * Moves one dictionary class between databases as XML. A class has a guid, alias, name and display
 * order. Export writes four single-letter tags inside a DClass element, and getObjectFromXmlNode
 * reads them back into a CodeClassBean. importFromObject adds the class when its guid is new and
 * updates it otherwise. Values are appended without XML escaping.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.manager.CodeManager;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CodeClassImpBean extends A_ImpExpObject {

    public CodeClassImpBean(){
        super();
    }

    /**
     * A class that is not found leaves the buffer empty and returns "" with no DClass wrapper.
     */
    public String getExportXmlString(String guid) {
        StringBuffer xml=new StringBuffer();
        CodeManager cm=CodeManager.getInstance();
        cm.setConnection(conn);
        try{
            CodeClassBean codeClass = cm.getCodeClassByGuid(guid);
            if(codeClass!=null){
                xml.append("<A>").append(codeClass.getGuid()).append("</A>");
                xml.append("<B>").append(codeClass.getAlias()).append("</B>");
                xml.append("<C>").append(codeClass.getClassName()).append("</C>");
                xml.append("<D>").append(codeClass.getDisplayOrder()).append("</D>");
            }
            if(xml.length()>0)
               xml.insert(0,"<DClass>").append("</DClass>");

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return xml.toString();
    }

    /**
     * Always returns a bean, even for an empty node, so importFromObject cannot tell an empty
     * fragment from a real one.
     */
    public Object getObjectFromXmlNode(Node nodeElement) {
        NodeList els=nodeElement.getChildNodes();
        CodeClassBean codeClass=new CodeClassBean();
        try {
            for (int x = 0; x < els.getLength(); x++) {
                Node itemNode = els.item(x);
                if (itemNode.getNodeType() != Node.ELEMENT_NODE||itemNode.getChildNodes().getLength()==0)
                    continue;
                if (itemNode.getNodeName().equals("A"))
                    codeClass.setGuid(itemNode.getChildNodes().item(0).getNodeValue());
                else if (itemNode.getNodeName().equals("B"))
                    codeClass.setAlias(itemNode.getChildNodes().item(0).getNodeValue());
                else if (itemNode.getNodeName().equals("C"))
                    codeClass.setClassName(itemNode.getChildNodes().item(0).getNodeValue());
                else if (itemNode.getNodeName().equals("D")){
                    // A non-numeric D throws; the catch prints it, and fields read before D are
                    // kept.
                    codeClass.setDisplayOrder(Integer.parseInt(itemNode.getChildNodes().item(0).getNodeValue()));
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return codeClass;
    }

    public int importFromObject(Object impObject){
        if(impObject!=null&&impObject instanceof CodeClassBean){
            CodeClassBean codeClass=(CodeClassBean)impObject;
            try{
                CodeManager cm=CodeManager.getInstance();
                cm.setConnection(conn);
                // The guid alone decides insert versus update, and the update passes the imported
                // bean unchanged.
                CodeClassBean _codeClass=cm.getCodeClassByGuid(codeClass.getGuid());
                if(_codeClass==null){
                     cm.addCodeClass(codeClass);
                }
                else{
                    cm.updateCodeClass(codeClass);
                }
            }catch(Exception ex){
              ex.printStackTrace();
              addAlertMessage("字典分类导入失败:"+ex.getMessage());
              return this.IMPORT_FAILURE;
            }
        }
        else{
          addAlertMessage("字典对象为空或类型错误");
          // A null or wrong-type argument returns IMPORT_FAILURE. Exceptions during add or update
          // are printed, reported as an alert and also return IMPORT_FAILURE.
          return this.IMPORT_FAILURE;
        }
        return this.IMPORT_SUCCESS;
    }

}
