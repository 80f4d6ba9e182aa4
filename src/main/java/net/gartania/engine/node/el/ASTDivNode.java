/*
 * Computes a division of two child nodes, choosing double, BigDecimal or long arithmetic by the
 * operand types; non-numeric or null operands give null.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 除法节点
 * 
 */
public class ASTDivNode extends SimpleNode {

	public ASTDivNode(int id) {

		super(id);

	}

	public ASTDivNode(Parser p, int id) {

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
			// Double or Float is checked first, so Double / BigDecimal yields a Double; dividing
			// by zero gives Infinity or NaN here.
			if (left instanceof Double || right instanceof Double
					|| left instanceof Float || right instanceof Float) {
				result = new Double(getDoubleValue(left) / getDoubleValue(right));
			} else if (left instanceof BigDecimal
					|| right instanceof BigDecimal) {
				// The quotient keeps the left operand's scale, rounded half up; for example, 7 / 2
				// at scale 0 gives 4.
				result = getBigDecimalValue(left).divide(
						getBigDecimalValue(right), BigDecimal.ROUND_HALF_UP);
			} else {
				// Long division truncates, so 7 / 2 gives 3, and a zero divisor throws
				// ArithmeticException.
				result = new Long(((Number) left).longValue()
						/ ((Number) right).longValue());
			}

			return result;
		}

		return null;
	}
}
