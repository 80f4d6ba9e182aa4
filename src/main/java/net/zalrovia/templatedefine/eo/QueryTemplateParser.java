/*
 * A variant of the edit-template parser that renders a query form. It overrides the submit action,
 * the submit button markup and its script, and the placeholder for additional form elements. The
 * form posts to publishlist.jsp when any compiled component has id "issue", and to systemquery.jsp
 * otherwise. While data binding is on, the query button is rendered disabled, and the placeholder
 * switches from a JSP expression to a plain marker.
 */
package net.zalrovia.templatedefine.eo;

import java.util.Enumeration;

import net.gartania.engine.ComponentData;

public class QueryTemplateParser extends EditTemplateParser {

    private static final long serialVersionUID = -1L;
    private static final String QUERY_SUBMIT_ACTION = "systemquery.jsp";
    private static final String PUBLISH_SUBMIT_ACTION = "publishlist.jsp";
    private static final String SUBMIT_BUTTON_NAME = " 查询 ";
    protected String editType = "1";

    protected String getBtnActionScript() {
        return " id=\"button_query_" + getTemp_Id() + "\" onclick=\"querySubmit(this);\"" + (isDataBinding ? " disabled" : "");
    }

    private String getActionString() {
        // Walks every component in the table, and the first one with id "issue" selects the
        // publish action. An empty table falls through to the query action.
        Enumeration enums = components.keys();
        while (enums.hasMoreElements()) {
            String key = (String) enums.nextElement();
            ComponentData cd = (ComponentData) components.get(key);
            if (cd.getId().equals("issue"))
                return PUBLISH_SUBMIT_ACTION;
        }
        return QUERY_SUBMIT_ACTION;
    }

    protected String getSubmitAction(String contextPath) {
        // The action is relative.
        return "action=\"" + getActionString() + "\" onsubmit=\"return doQueryAction()\"";
    }

    protected String getSumitButtonHTml() {
        String submit_Button_Html = "\r\n<div align=\"center\"><input type=\"button\" "
                + "id=\"button_query_"
                + getTemp_Id()
                + "\" value=\""
                + getSumitButtonName()
                + "\" onclick=\"querySubmit(this);\""
                + (isDataBinding ? " disabled" : "") + ">"
                + "</div>";
        return submit_Button_Html;
    }

    protected String enabledButton() {
        // Emits one indented script line that calls enabledButton with this template's id.
        return "    enabledButton(" + getTemp_Id() + ");\r\n";
    }

    protected String getSumitButtonName() {
        return SUBMIT_BUTTON_NAME;
    }

    protected String getAdditionalReplacement() {
        return isDataBinding ? "----ADDITION_FORM_ELEMENT----" : "<%=ADDITIONAL_FORM_ELEMENT%>";
    }

    public void initCompileComponent() throws Exception {
        // Runs the inherited component compilation directly.
        super.compileComponent();
    }
}
