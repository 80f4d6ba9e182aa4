package net.zalrovia.templatedefine.eo;

public class StatisTemplateParser extends EditTemplateParser {
    private static final String QUERY_SUBMIT_ACTION = "systemstatis.jsp";
    private static final String SUBMIT_BUTTON_NAME = " 统计 ";
    protected String editType = "1";

    protected String getSubmitAction(String contextPath) {
    	// Relative, like the query form: the form is shown by the engine's gettemplate.jsp.
    	return "action=\"" + QUERY_SUBMIT_ACTION + "\"";
    }

    protected String getSumitButtonName() {
    	return SUBMIT_BUTTON_NAME;
    }
}
