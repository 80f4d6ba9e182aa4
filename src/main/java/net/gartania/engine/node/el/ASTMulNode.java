/*
 * Computes a multiplication of two child nodes, using BigDecimal, double or long arithmetic by the
 * operand types; null or non-numeric operands give null.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 乘法节点
 * 
 */
public class ASTMulNode extends SimpleNode {

	public ASTMulNode(int id) {

		super(id);

	}

	public ASTMulNode(Parser p, int id) {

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

			// BigDecimal is tested before Double here, so BigDecimal * Double yields a BigDecimal;
			// in division the order is reversed.
			if (left instanceof BigDecimal || right instanceof BigDecimal) {

				result = getBigDecimalValue(left).multiply(
						getBigDecimalValue(right));

			} else if (left instanceof Double || right instanceof Double
					|| left instanceof Float || right instanceof Float) {

				result = new Double(getDoubleValue(left) * getDoubleValue(right));
			} else {
				// Integer-like operands multiply as long, which wraps silently on overflow; for
				// example, Long.MAX_VALUE * 2 gives -2.
				result = new Long(((Number) left).longValue()
						* ((Number) right).longValue());
			}

			return result;
		}

		return null;
	}
}
