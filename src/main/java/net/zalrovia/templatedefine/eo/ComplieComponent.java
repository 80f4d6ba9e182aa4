/*
 * Turns the components a template uses into generated JavaScript, HTML fragments, form elements
 * and a form encoding type. The constructor reads component definitions from syscomponent.xml into
 * a map keyed by id. It then walks the parser's component names, creates each used component's
 * class by reflection, and appends the output of those implementing I_Compile to four buffers. All
 * work happens during construction, so the getters only return what was accumulated, in the order
 * the parser listed the components.
 */
package net.zalrovia.templatedefine.eo;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.ComponentData;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.control.PublishComponent;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ComplieComponent
{
    private A_TemplateParser parser = null;
    /**
     * Filled by readConfiguration from the Component elements of syscomponent.xml; init looks
     * definitions up here by the template component's id.
     */
    private HashMap components = new HashMap();//保存所有组件配置
    private StringBuffer validScript = new StringBuffer();//保存所有组件生成的javascript
    private StringBuffer topHtml = new StringBuffer();//保存组件在form前生成的html
    private StringBuffer formElements = new StringBuffer();//保存组件在form中生成的element
    private StringBuffer tailHtml = new StringBuffer();//保存组件在from后生成的html
    /**
     * Starts at the int default of 0 and is only ever changed to the multipart upload type.
     */
    private int formEncodingType;//记录提交表单的编码类型
    
    public ComplieComponent(A_TemplateParser parser) throws Exception
    {
        this.parser = parser;
        init();
    }

    /**
     * Stays null unless a PublishComponent in a query template sets it; with several such
     * components the last one processed wins.
     */
    private String urlParameter = null;
    
    public String getUrlParameter()
    {
        return urlParameter;
    }
    
    /**
     * The configuration must be read before the loop, because each component's class name comes
     * from the components map.
     */
    private void init() throws Exception
    {
        Enumeration ids = parser.getComponentNames();
        HashMap _components = parser.getCompileVaraibales();
        String htmlBody = parser.getHtmlBody();
        // The shared map handed to every component's generator methods also carries the parser
        // under the key "templateParser".
        _components.put("templateParser",parser);
        
        //读取配置文件
        try {
            // readConfiguration catches its own parse errors, so this handler only sees failures
            // raised while locating the file.
            readConfiguration(Configuration.getConfigurationFile(this, "syscomponent.xml"));
        	}
        	catch (Exception ex) {
            System.out.println("Error：未能找到配置文件syscomponent.xml");
            throw ex;
        	}
            
        while (ids.hasMoreElements()) {
            String name = (String) ids.nextElement();

            // Empty names are skipped, and so is any component whose placeholder is absent from
            // the body; a component named grid must appear as <%C_grid%>.
            if (name == null || name.equals(""))
                continue;

            //如果html中没有使用，则跳过此组件
            if (htmlBody.indexOf("<%C_" + name + "%>") == -1)
                continue;

            ComponentData cd0 = parser.getComponent(name);
            // cd0 is the template's own entry and supplies display name and attributes, while cd
            // is the configured definition and supplies the class name.
            ComponentData cd = (ComponentData) components.get(cd0.getId());
            String className = cd.getClassName();

            Object componentClass = null;
            try {
                // The class needs a public no-argument constructor; any reflection failure is
                // reported as a missing class for that component.
                componentClass = Class.forName(className).newInstance();
            }
            catch (Exception ex) {
                throw new Exception("部件[" + cd.getName() + "]对应的类可能不存在");
            }

            // A class that is not an I_Component aborts the whole compile, whereas an I_Component
            // without I_Compile is silently skipped below.
            if (!(componentClass instanceof I_Component))
                throw new Exception("部件[" + cd.getName() + "]对应的类没有实现net.business.engine.common.I_Component接口");

            //未实现I_Compile接口的组件不参与编译
            if (!(componentClass instanceof I_Compile))
                continue;
            
            I_Compile component = (I_Compile) componentClass;
            I_Component cmt = (I_Component) componentClass;
            // Names and attributes are set before any generator call so the generated script and
            // HTML reflect them.
            cmt.setCnName(cd0.getName());
            cmt.setName(name);
            cmt.setAttribute(cd0.getAttr(), false);
            validScript.append(component.getValidJavaScript(_components));

            formElements.append(component.getFormElements(_components));

            if (component instanceof PublishComponent) {
                PublishComponent pc = (PublishComponent) component;
                if (parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
                    //判断表单是否包含查询字段及其是否隐藏
                    boolean haveQueryField = false;
                    boolean isAllHiddenField = true;
                    // Scans the fields for query fields and stops at the first visible one; for
                    // fields [hidden query, text query] the first sets haveQueryField and the
                    // second clears isAllHiddenField and breaks.
                    for (int i = 0; i < parser.length(); i++) {
                        if (parser.get(i).getUseMethod() != I_TemplateConstant.USE_METHOD_QUERY) //不是查询字段
                            continue;
                        else if (!haveQueryField)
                            haveQueryField = true;

                        if (parser.get(i).getFormCtrlType().equals("hidden")) {//是隐藏字段
                            continue;
                        }
                        else {
                            isAllHiddenField = false;
                            break;
                        }
                    }
                    if (haveQueryField || isAllHiddenField) { //有查询字段 或 字段全为隐藏字段
                        urlParameter = "item_FieldId=" + pc.getItemField() + "&" +
                            "system_FieldId" + "=" + pc.getSysFieldId();
                    }
                }

            }

            topHtml.append(component.getCompileTopHtml(_components));

            tailHtml.append(component.getCompileTailHtml(_components));
            // Multipart wins once any component asks for it; later components cannot switch it
            // back.
            if(component.getFormEncodingType() == I_TemplateConstant.INT_POST_UPLOAD_MULTIPART && formEncodingType != I_TemplateConstant.INT_POST_UPLOAD_MULTIPART)
                formEncodingType = I_TemplateConstant.INT_POST_UPLOAD_MULTIPART;
           
            String alertMessage = component.getCompileAlertMessage();
            // Each message is prefixed with a line break and the component's display name before
            // being added to the parser's alertMessage.
            if(alertMessage != null)
                parser.alertMessage.append("<br>部件[").append(cd0.getName()).append("]").append(alertMessage);
        }
    }
    
    /**
     * Package-private; meaningful only after construction, when every component has been
     * processed.
     */
    int getFormEncodingType() {
       return formEncodingType;
    }
    
    private void readConfiguration(InputStream configStream)
    {
        try {
            InputSource xmlInp = new InputSource(configStream);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
            // The parser will not load external general or parameter entities referenced by the
            // configuration file.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(xmlInp);

            Element root = doc.getDocumentElement();
            root.normalize(); //Put the document in a normal form
            NodeList allNodes = root.getChildNodes();

            Node tempNode = null;
            String id = null;
            String name = null;
            String classStr = null;
            String type = null;
            // Only direct children of the root are read, and only those named Component; nested
            // elements are ignored.
            for (int x = 0; x < allNodes.getLength(); x++) {
                tempNode = allNodes.item(x);
                if (tempNode.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                if (tempNode.getNodeName().equals("Component")) {

                    name = ( (Element) tempNode).getAttribute("name");
                    id = ( (Element) tempNode).getAttribute("id");
                    classStr = ( (Element) tempNode).getAttribute("class");
                    type = ( (Element) tempNode).getAttribute("type");
                    // getAttribute returns an empty string for a missing attribute, so entries
                    // without an id are dropped; a repeated id replaces the earlier entry.
                    if (id == null || id.equals(""))
                        continue;

                    ComponentData cd = new ComponentData(name, id, null, null);
                    cd.setClassName(classStr);
                    cd.setType(type);
                    components.put(id, cd);
                }

            } //for  end
        }
        catch (Exception ex) {
            // Errors are printed, not rethrown, so the map keeps whatever entries were added
            // before the failure.
            ex.printStackTrace();
        }
    }

    /**
     * Concatenated script from every compiled component, in processing order.
     */
    public String getValidJavaScript()
    {
        return validScript.toString();
    }

    public String getCompileTopHtml()
    {
        return topHtml.toString();
    }

    public String getFormElements()
    {
        return formElements.toString();
    }

    public String getCompileTailHtml()
    {
        return tailHtml.toString();
    }
}
