/*
 * Assignment node: its render evaluates the right-hand side and stores the result in the context
 * under the variable name, writing nothing.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 赋值表达式节点
 * 
 */
public class ASTAssignment extends SimpleNode {

	private Object constant;

	private String variableName = null;

	public ASTAssignment(int id) {

		super(id);

	}

	public ASTAssignment(Parser p, int id) {

		super(p, id);

	}

	public void setVariableName(String name) {

		this.variableName = name;

	}

	public void addConstant(Object constant) {

		this.constant = constant;

	}

	/**
	 * The first child, if present, supplies the value; otherwise the stored constant is used, and
	 * if that is also absent the value is null.
	 */
	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		Node right = null;
		if (jjtGetNumChildren() > 0) {
			right = jjtGetChild(0);
		}

		Object value = null;
		if (right == null) {
			if (constant != null) {
				value = constant;
			}
		} else {
			value = right.value(context);
		}
		// If no variable name was set, the value is computed and then discarded.
		if (variableName != null) {
			context.put(variableName, value);
		}
		// Always returns false, because an assignment produces no output.
		return false;

	}

}
