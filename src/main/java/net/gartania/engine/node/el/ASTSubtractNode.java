/*
 * Computes a subtraction of two child nodes, using BigDecimal, double or long arithmetic by the
 * operand types; null or non-numeric operands give null.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 减法节点
 * 
 */
public class ASTSubtractNode extends SimpleNode {

	public ASTSubtractNode(int id) {

		super(id);

	}

	public ASTSubtractNode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		Object result = null;

		Object left = jjtGetChild(0).value(context);

		Object right = jjtGetChild(1).value(context);

		if (left == null || right == null) {
			return null;
		}

		if (left instanceof Number && right instanceof Number) {

			// BigDecimal wins over Double or Float, so BigDecimal - Double yields a BigDecimal.
			if (left instanceof BigDecimal || right instanceof BigDecimal) {

				result = getBigDecimalValue(left).subtract(
						getBigDecimalValue(right));

			} else if (left instanceof java.lang.Double
					|| right instanceof java.lang.Double
					|| left instanceof Float || right instanceof Float) {

				result = new Double(getDoubleValue(left) - getDoubleValue(right));

			} else {

				// Long subtraction wraps on overflow; for example, Long.MIN_VALUE - 1 gives
				// Long.MAX_VALUE.
				result = new Long(((Number) left).longValue()
						- ((Number) right).longValue());

			}

			return result;
		}

		// Non-numeric operands, such as strings, give null and are not concatenated.
		return null;
	}
}
