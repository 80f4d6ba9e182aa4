/*
 * Holds the per-request parameters of a template (edit type, query string, limit condition, post
 * flag and request context) and resolves its data retrieval rule. The rule is chosen from the
 * template by access method and edit type. Once a context is set, form and session tokens are
 * replaced with request values, and the result is cached for the rest of this object's life.
 * Calling setTemplateContext before getDataRetrRule therefore decides whether substitution
 * happens.
 */
package net.gartania.engine;

import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class CommonTemplatePara implements I_TemplatePara {

    private int editType = 0;
    private String queryString;
    private String condition;

    /**
     * Raw rule picked from the template, cached until the edit type changes.
     */
    private String dataRule = null;

    private TemplateContext context = null;
    
    private Template oriTemplate;

    /**
     * Outside code must go through the Template constructor, so oriTemplate is set.
     */
    private CommonTemplatePara() {
    }

    public CommonTemplatePara(Template template) {
    	this.oriTemplate = template;
    	boolean isDebug = Configuration.getInstance().isDebug();
    	// SQL printing needs both global debug mode and a template variable "debug" equal to "1".
    	printSql = isDebug && "1".equals(template.getVariable("debug"));
    }

    @Override
    public Template getTemplate() {
        return oriTemplate;
    }

    @Override
    public TemplateContext getContext() {
        return context;
    }

    @Override
    public void setTemplateContext(TemplateContext context) {
        this.context = context;
    }

    @Override
    public boolean isExistTemplate() {
        return oriTemplate != null;
    }

    @Override
    public void setEditType(int editType) {
        // View templates are always forced to update mode whatever is passed, and the cached rule
        // is left as it is.
        if (oriTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_VIEW) {
            this.editType = I_TemplateConstant.ACTION_TYPE_UPDATE;
            return;
        }
        // Clearing dataRule makes the next lookup choose between the add rule and the normal rule
        // again. A finalDataRule already computed still takes precedence.
        if (this.editType != editType) {
            dataRule = null;
        }
        this.editType = editType;
    }

    @Override
    public int getEditType() {
        return editType;
    }

    @Override
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @Override
    public void setLimitCondition(String condition) {
        this.condition = condition;
    }

    @Override
    public String getLimitCondition() {
        // Both getters map null to "" so callers can concatenate without checks.
        return condition == null ? "" : condition;
    }
    @Override
    public String getQueryString() {
        return queryString == null ? "" : queryString;
    }

    @Override
    public int getPosition() {
        // A template position applies only in update mode, and every other mode reports 0.
        return editType == I_TemplateConstant.ACTION_TYPE_UPDATE ? oriTemplate.getPosition() : 0;
    }

    /**
     * Rule with form and session values substituted. Once set, it is returned on every later call.
     */
    private String finalDataRule = null;

    @Override
    public String getDataRetrRule() {
        if (finalDataRule != null) {
            return finalDataRule;
        }
        // Without a context the raw rule is returned unchanged and unsubstituted.
        if (dataRule != null && context == null) {
            return dataRule;
        }
        // Edit and query templates use the add rule only in add mode, while mixed templates always
        // try it first. Any other case, or a null add rule, falls back to getDataRetrRule1.
        if (oriTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT ||
            oriTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
            if (editType == I_TemplateConstant.ACTION_TYPE_ADD) {
                dataRule = oriTemplate.getAddDataRetrRule(); //取Add表达式
            }
        } else if (oriTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED) {
            dataRule = oriTemplate.getAddDataRetrRule(); //取Add表达式
        }
        if (dataRule == null) {
            dataRule = oriTemplate.getDataRetrRule1();
        }
        if (finalDataRule == null && dataRule != null && context != null) {
            String v;
            int pos = -1;
            int pos1 = -1;
            int from = 0;
            // Each "form." token runs up to the next '#' or to the end of the string, and is
            // replaced by the request value as ListObjectPara puts it into a list query: "form.x$#"
            // as a quoted literal of the configured database, "form.x#" as a number (or list of
            // numbers) as it is, escaped inside the rule's own quotes, and quoted otherwise. The
            // loop repeats until no "form." is left outside substituted values, matching
            // case-insensitively.
            while ( (pos = dataRule.toLowerCase().indexOf("form.", from)) != -1) {
                // For example, "a=form.x# and b=1" gives pos 2 and pos1 8, so "form.x" is replaced
                // and " and b=1" follows, with the '#' itself consumed.
                pos1 = dataRule.indexOf('#', pos);
                if (pos1 == -1) {
                    pos1 = dataRule.length();
                }
                v = dataRule.substring(pos, pos1);
                if (v.endsWith("$")) {
                    v = v.substring(0, v.length() - 1);
                    v = ListObject.getInstance().dealWithSingleQuote(String.valueOf(StringTools.getFormValue(context.getRequest(), v)), false);
                    dataRule = dataRule.substring(0, pos) + v +
                            (pos1 == dataRule.length() ? "" : dataRule.substring(pos1 + 1));
                    from = pos + v.length();
                } else {
                    v = ListObjectPara.toSqlText(ListObject.getInstance(), StringTools.getFormValue(context.getRequest(), v), dataRule.substring(0, pos));
                    dataRule = dataRule.substring(0, pos) + v +
                            (pos1 == dataRule.length() ? "" : dataRule.substring(pos1 + 1));
                    from = pos + String.valueOf(v).length();
                }

            }
            // Session tokens use the same "$#" and "#" forms, but the search restarts from index 0
            // on each pass.
            while ( (pos = dataRule.toLowerCase().indexOf("session.")) != -1) {
                pos1 = dataRule.indexOf('#', pos);
                if (pos1 == -1) {
                    pos1 = dataRule.length();
                }
                v = dataRule.substring(pos, pos1);
                if (v.endsWith("$")) {
                    v = v.substring(0, v.length() - 1);
                    v = ListObject.getInstance().dealWithSingleQuote(String.valueOf(StringTools.getSessionValue(context.getRequest(), v)), false);
                    dataRule = dataRule.substring(0, pos) + v +
                            (pos1 == dataRule.length() ? "" : dataRule.substring(pos1 + 1));
                } else {
                    v = ListObjectPara.toSqlText(ListObject.getInstance(), StringTools.getSessionValue(context.getRequest(), v), dataRule.substring(0, pos));
                    dataRule = dataRule.substring(0, pos) + v +
                            (pos1 == dataRule.length() ? "" : dataRule.substring(pos1 + 1));
                }
            }
            // Cached from here on, so later changes to the request or context do not change the
            // rule.
            finalDataRule = dataRule;
        }
        if (finalDataRule == null) {
            return dataRule;
        }
        return finalDataRule;
    }

    @Override
    public boolean isNeedRetrData() {
        // After a context is set, the second call returns the cached rule, so substitution runs
        // only once.
        return getDataRetrRule() != null &&
                !getDataRetrRule().trim().equals("");
    }

    /**
     * Supplied by the caller through setPost and false otherwise.
     */
    private boolean post = false;

    public void setPost(boolean post) {
        this.post = post;
    }

    @Override
    public boolean isPost() {
        return post;
    }
    
    private  boolean printSql=false;

	@Override
	public boolean isPrintSql() {
		return printSql;
	}
    
}
