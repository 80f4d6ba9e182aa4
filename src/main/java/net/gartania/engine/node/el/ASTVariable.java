package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 变量引用式节点
 * 
 */
public class ASTVariable extends SimpleNode {

	private String variableName = null;

	private Object initValue = null;

	private boolean isInit = false;

	public ASTVariable(int id) {

		super(id);

	}

	public ASTVariable(Parser p, int id) {

		super(p, id);

	}

	// 设置变量名
	public void setVariableName(String name) {

		this.variableName = name;

	}

	// 设置变量名和初始值
	public void setVariableName(String name, Object initValue) {

		this.variableName = name;

		this.initValue = initValue;

	}

	public boolean evaluate(Context context) throws Exception {

		Object current = context.get(this.variableName);

		if (current instanceof Boolean) {

			return ((Boolean) current).booleanValue();

		} else {

			return false;

		}

	}

	/**
	 * The initial value is stored into each context that does not hold the variable yet. evaluate()
	 * reads the context directly and never sets the initial value.
	 */
	public Object value(Context context) throws Exception {

		if (variableName == null) {

			return null;

		} else {

			if (context.get(variableName) == null) {

				synchronized (this) {

					if (initValue != null) {

						context.put(variableName, initValue);

					}
					isInit = true;
				}
			}

			return context.get(variableName);

		}

	}
}
