/*
 * Computes the value of an addition expression from one or two child nodes, choosing integer,
 * string, BigDecimal or double arithmetic by the operands' runtime types.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 加法节点
 * 
 */
public class ASTAddNode extends SimpleNode {

	/**
	 * Fallback right operand used when there is no second child; -1 means no fallback is set.
	 */
	public int constant = -1;

	public ASTAddNode(int id) {

		super(id);

	}

	public ASTAddNode(Parser p, int id) {

		super(p, id);

	}

	public void addConstant(int constant) {

		this.constant = constant;

	}

	public Object value(Context context) throws Exception {

		Object result = null;

		Object left = jjtGetChild(0).value(context);

		Object right = null;

		if (jjtGetNumChildren() > 1) {

			right = jjtGetChild(1).value(context);

		}

		// A null left always yields null, and so does a missing right operand when no fallback
		// constant is set.
		if (left == null || (right == null && constant == -1)) {
			return null;
		}

		// Example: left Long 5 with no right child and constant 1 gives right 1L, so the result is
		// 6L.
		if (right == null) {
			right = new Long(constant);
		}

		// Integer and Long sum as long, which wraps on overflow; this is tested before strings, so
		// "a" + 1 goes to the string branch and gives "a1". Any other mix of types, such as two
		// Booleans, leaves result null.
		if ((left instanceof Long || left instanceof Integer)
				&& (right instanceof Long || right instanceof Integer)) {

			result = new Long(((Number) left).longValue()
					+ ((Number) right).longValue());

		} else if (left instanceof String) {

			result = ((String) left) + String.valueOf(right);

		} else if (right instanceof String) {

			result = String.valueOf(left) + ((String) right);

		} else if (left instanceof BigDecimal || right instanceof BigDecimal) {

			result = getBigDecimalValue(left).add(getBigDecimalValue(right));

		} else if (left instanceof Double || right instanceof Double
				|| left instanceof Float || right instanceof Float) {

			result = new Double(getDoubleValue(left) + getDoubleValue(right));
		}

		return result;

	}
}
