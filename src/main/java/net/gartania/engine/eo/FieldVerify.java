/*
 * Holds one field-validation rule exchanged between the HTML page and the server: its id, type,
 * target field type, error message, grammar and script expression. Besides plain accessors it
 * derives two things from the expression. One is the called function's name, which is cached until
 * the expression changes. The other is a call script whose arguments have everything up to a '$'
 * removed.
 */
package net.gartania.engine.eo;

import java.io.Serializable;

import net.sylaria.util.StringTools;

/**
 * <p>Title:字段校验eo,用于沟通html前端及后台的实体类</p>
 * <p>Description: 模板基础业务处理包</p>
 */
public class FieldVerify implements Serializable {
    private static final long serialVersionUID = -1L;
    private int id;// 规则记录Id
    private int ruleType;// 规则类型
    private boolean isSystemRule;//是否系统规则
    private String errorAlertMsg;// 出错消息提示描述
    private int applyFieldType;// 应用的字段类型
    private String expression;// 实际规则生成的表达式
    private String grammar; // 规则文法表达式, 其中的'/'保存为','
    private String functionScrpit;
    private String functionName;
    
    /**
     * 设置规则id
     * @param id 规则id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 获取规则id
     * @return  规则的id
     */
    public int getId() {
        return id;
    }

    /**
     * 设置规则类型
     * @param ruleType 规则类型
     */
    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * 获取规则类型
     * @return 规则类型
     */
    public int getRuleType() {
        return ruleType;
    }

    /**
     * 设置是否系统规则
     * @param isSystemRule 是否系统规则
     */
    public void setSystemRule(boolean isSystemRule) {
        this.isSystemRule = isSystemRule;
    }


    public boolean isSystemRule() {
        return isSystemRule;
    }

    /**
     * 设置出错时提示消息
     * @param errorAlertMsg 错误提示消息
     */
    public void setErrorAlertMsg(String errorAlertMsg) {
        this.errorAlertMsg = errorAlertMsg;
    }

    /**
     * 获取出错时提示消息
     * @return 错误提示消息
     */
    public String getErrorAlertMsg() {
        return errorAlertMsg;
    }

    /**
     * 设置应用到的字段类型
     * @param applyFieldType 应用到的字段类型
     */
    public void setApplyFieldType(int applyFieldType) {
        this.applyFieldType = applyFieldType;
    }

    /**
     * 读取应用到的字段类型
     * @return 应用到的字段类型
     */
    public int getApplyFieldType() {
        return applyFieldType;
    }

    /**
     * 设置执行的表达式
     * @param expression 执行的表达式
     */
    public void setExpression(String expression) {
        this.expression = expression;
        // Clears the cached name so the next getFunctionName call derives it again from the new
        // expression.
        this.functionName = null;
    }

    /**
     * 获取执行的表达式
     * @return 表达式
     */
    public String getExpression() {
        return expression;
    }

    /**
     * 设置验证的规则文法解析表达式
     * @param grammar 规则文法解析表达式
     */
    public void setGrammar(String grammar) {
    	// A null grammar is ignored and the previously stored value is kept.
    	if(grammar == null){
    		return;
    	}
        this.grammar = grammar.replaceAll("\\/", ",");
    }

    /**
     * 获取文法表达式
     * @return  文法表达式
     */
    public String getGrammar() {
        return grammar;
    }
    
    /**
     * 获取函数名称
     * @return 函数名称
     */
    public String getFunctionName(){
    	// The name is the text between the last space before the first '(' and that '('. For
    	// example, "function checkLen(v)" has its space at 8 and '(' at 17, so substring(9,17)
    	// gives "checkLen". With no space the start falls to 0 on both paths. With no '(' the
    	// result stays null and is recomputed on each call.
    	if(functionName == null && expression != null){
    		int pos = expression.indexOf("(");
        	int pos1 = -1;
        	if(pos != -1){
        		pos1 = expression.lastIndexOf(" ",pos);
        		if(isSystemRule && pos1 == -1){
        			pos1 = 0;
        		}
        		if(pos1 != 0){
        			pos1++;
        		}
        	}
        	if(pos1 != -1){
        		functionName = expression.substring(pos1,pos).trim();
        	}
    	}
    	return functionName;
    }
    
    /**
     * 生成函数调用脚本, 参数中'$'之前的部分被去掉
     * @return 函数调用脚本
     */
    public String getFunctionScrpt(){
    	String[] parameters = null;
    	// Only the span from the first '(' to the first ')' is treated as the argument list. If
    	// ')' is missing or comes first, functionScrpit is left as it was, which is null until a
    	// valid expression has been processed.
    	int pos0 = expression.indexOf("(");
    	int pos1 = expression.indexOf(")");
    	int i = 0;
    	if(pos1 > pos0 && pos0 != -1){
    		parameters = expression.substring(pos0+1,pos1).split(",");
    		for(i = 0; i < parameters.length; i++){
    			// Keeps the text after the first '$', so "form$age" becomes "age"; arguments
    			// without '$' stay unchanged.
    			int x = parameters[i].indexOf("$");
    			if(x == -1){
    				continue;
    			}
    			parameters[i] = parameters[i].substring(x + 1);    			
    		}
    		
    		functionScrpit = expression.substring(0,pos0 + 1) 
    		+ StringTools.concate(parameters,", ") + expression.substring(pos1);
    	}
    	return functionScrpit;
    }
}
