/*
 * Writes an expression's value to the output. The value comes from the first child, or, with no
 * children, from a context variable looked up by name.
 */
package net.gartania.engine.node.el;

import java.util.Date;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.sylaria.util.StringTools;

/**
 * 
 * 输出表达式节点
 * 
 */
public class ASTOutPut extends SimpleNode {

	String variableName = null;

	public ASTOutPut(int id) {

		super(id);

	}

	public ASTOutPut(Parser p, int id) {

		super(p, id);

	}

	public void setVariableName(String name) {

		this.variableName = name;

	}

	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		Object object = null;
		String value = null;
		if (jjtGetNumChildren() > 0) {
			object = jjtGetChild(0).value(context);
		} else {
			// A leading '#' marks a name whose value is looked up without the '#' but is never
			// written; such output always returns false.
			boolean isNotOutPut = variableName.startsWith("#");

			object = context.get(isNotOutPut ? variableName.substring(1)
					: variableName);
			if (object == null||isNotOutPut){
				return false;
			}
		}

		// Dates are formatted by StringTools.dateToString, and a null formatting result writes
		// nothing but still returns true.
		if (object instanceof Date) {
			value = StringTools.dateToString((Date) object);
			if (value != null) {
				write(writer, value, encoding);
			}
		}
		else if (object instanceof byte[]) {
			// Byte arrays are written as raw bytes through the byte overload of write.
			write(writer, (byte[]) object, encoding);
		} else {

			// A null child value writes nothing and returns false, telling the caller that no
			// output was produced.
			if (object == null) {
				return false;
			}
			value = String.valueOf(object);
			if (value != null) {
				write(writer, value, encoding);
			}

		}

		return true;

	}
}
