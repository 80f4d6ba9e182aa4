/*
 * Describes one field verification rule: its name and type, the message shown on failure, the
 * field type it applies to, the expression with its parameter names and grammar text, and whether
 * it is a system rule. Each value is stored and returned as given through setter and getter pairs.
 * The boolean uses the isSystemRule form of getter.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A field verify rule.
 */
public class FieldVerifyBean implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;                 //ID
    private String ruleName="";       //规则名称
    private int ruleType=0;           //规则类型
    private String errorAlertMsg="";  //错误提示
    private int applyFieldType=0;     //适用字段类型
    /**
     * Kept as raw text; this class neither parses nor evaluates it.
     */
    private String expression="";     //表达式
    /**
     * A single String; any separator between parameter names is not defined here.
     */
    private String parameterNames=""; //参数列表
    private String grammar="";        //语法
    /**
     * Defaults to false, so a rule built by the no-argument constructor counts as non-system until
     * setSystemRule(true) is called.
     */
    private boolean systemRule=false; //是否系统规则
    public FieldVerifyBean() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
    public String getRuleName() {
        return ruleName;
    }
    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }
    public int getRuleType() {
        return ruleType;
    }
    public void setErrorAlertMsg(String errorAlertMsg) {
        this.errorAlertMsg = errorAlertMsg;
    }
    public String getErrorAlertMsg() {
        return errorAlertMsg;
    }
    public void setApplyFieldType(int applyFieldType) {
        this.applyFieldType = applyFieldType;
    }
    public int getApplyFieldType() {
        return applyFieldType;
    }
    public void setExpression(String expression) {
        this.expression = expression;
    }
    public String getExpression() {
        return expression;
    }
    public void setParameterNames(String parameterNames) {
        this.parameterNames = parameterNames;
    }
    public String getParameterNames() {
        return parameterNames;
    }
    public void setGrammar(String grammar) {
        this.grammar = grammar;
    }
    public String getGrammar() {
        return grammar;
    }
    public void setSystemRule(boolean systemRule) {
        this.systemRule = systemRule;
    }
    public boolean isSystemRule() {
        return systemRule;
    }
}
