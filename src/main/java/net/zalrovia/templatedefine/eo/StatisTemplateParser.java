package net.zalrovia.templatedefine.eo;

public class StatisTemplateParser extends EditTemplateParser {
    private static final String QUERY_SUBMIT_ACTION = "systemstatis.jsp";
    private static final String SUBMIT_BUTTON_NAME = " 统计 ";
    protected String editType = "1";

    protected String getSubmitAction(String contextPath) {
    	// contextPath is prefixed as-is, so it must already end with its separator.
    	return "action=\"" + contextPath + QUERY_SUBMIT_ACTION + "\"";
    }

    protected String getSumitButtonName() {
    	return SUBMIT_BUTTON_NAME;
    }
}
