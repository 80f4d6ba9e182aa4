/*
 * Base of the template's syntax tree nodes: it holds the parent link, a child array and a type id,
 * and gives defaults that subclasses override. value returns null, and evaluate is true only when
 * value equals Boolean.TRUE, so a subclass that overrides value gets evaluate for free. init and
 * render walk the children in order and skip null slots. The comparison and arithmetic subclasses
 * share compareValue and the numeric conversions, and output goes through the static write
 * helpers.
 */
package net.gartania.engine.node.el;

import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 语法树节点的父类：保存父子节点，缺省按顺序输出子节点
 * 
 */
public class SimpleNode implements Node {

	protected Node parent;

	protected Node[] children;

	protected int id;

	/**
	 * Set by setInvalid and read by isInvalid; nothing here resets it.
	 */
	private boolean invalid = false;

	public SimpleNode(int id) {

		this.id = id;

	}

	public SimpleNode(Parser p, int id) {

		this(id);

	}

	public void jjtSetParent(Node n) {

		parent = n;

	}

	public Node jjtGetParent() {

		return parent;

	}

	/**
	 * Puts the child at position i, growing the list when needed. A null child is kept as a
	 * placeholder.
	 */
	public void jjtAddChild(Node n, int i) {

		// The array grows to exactly i+1 slots, so adding at index 3 first gives four slots with 0
		// to 2 left null, and jjtGetNumChildren counts those null slots.
		if (children == null) {
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node[] c = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		// An existing child at i is replaced, and its parent link is left as it was.
		children[i] = n;
		if (n != null) {
			n.jjtSetParent(this);
		}

	}

	// 在最后添加子节点
	public void jjtAddChild(Node n) {

		jjtAddChild(n, jjtGetNumChildren());

	}

	// 在index位置插入子节点，其后的子节点后移
	public void insert(Node n, int index) {

		// index must lie in 0..len, and each insert copies the whole array into one a slot longer;
		// before any child exists, only index 0 works.
		int len = jjtGetNumChildren();
		Node[] c = new Node[len + 1];
		if (len > 0) {
			System.arraycopy(children, 0, c, 0, index);
			System.arraycopy(children, index, c, index + 1, len - index);
		}
		c[index] = n;
		children = c;
		if (n != null) {
			n.jjtSetParent(this);
		}

	}

	public Node jjtGetChild(int i) {

		// Throws NullPointerException before any child has been added, and
		// ArrayIndexOutOfBoundsException for an i outside the array.
		return children[i];

	}

	public int jjtGetNumChildren() {

		return (children == null) ? 0 : children.length;

	}

	public int getType() {

		return id;

	}

	// 初始化子节点
	public Object init(Context context, Object data) throws Exception {

		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (children[i] != null) {
				children[i].init(context, data);
			}
		}
		return data;

	}

	public boolean evaluate(Context context) throws Exception {

		// Only a value equal to Boolean.TRUE counts, so null, the string "true" or a non-zero
		// number all give false.
		return Boolean.TRUE.equals(value(context));

	}

	public Object value(Context context) throws Exception {

		return null;

	}

	/**
	 * Renders the children in order and always returns true: a block never stops an enclosing
	 * loop, whatever its last statement returns.
	 */
	public boolean render(Context context, Object writer, String encoding)
			throws Exception {

		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (children[i] != null) {
				children[i].render(context, writer, encoding);
			}
		}
		return true;

	}

	public Object execute(Object data, Context context) throws Exception {

		// The data argument is not used here; execute returns the same result as value.
		return value(context);

	}

	public void setInvalid() {

		invalid = true;

	}

	public boolean isInvalid() {

		return invalid;

	}

	/**
	 * writer为OutputStream时按encoding写入字节，为Writer时写入文本
	 */
	protected static void write(Object writer, String content, String encoding)
			throws Exception {

		// Anything that is not an OutputStream is cast to Writer, so another writer type throws
		// ClassCastException; encoding is used only for the byte stream.
		if (writer instanceof OutputStream) {
			((OutputStream) writer).write(content.getBytes(encoding));
		} else {
			((Writer) writer).write(content);
		}

	}

	protected static void write(Object writer, byte[] bytes, String encoding)
			throws Exception {

		// Bytes go straight to a stream, and for a Writer they are first decoded with encoding.
		if (writer instanceof OutputStream) {
			((OutputStream) writer).write(bytes);
		} else {
			((Writer) writer).write(new String(bytes, encoding));
		}

	}

	// 数值转为BigDecimal
	protected BigDecimal getBigDecimalValue(Object o) {

		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		// Integral types convert exactly through longValue; any other value is parsed from its
		// text, and text that is not a number throws NumberFormatException.
		if (o instanceof Integer || o instanceof Long || o instanceof Short
				|| o instanceof Byte) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		return new BigDecimal(String.valueOf(o));

	}

	protected double getDoubleValue(Object o) {

		return ((Number) o).doubleValue();

	}

	/**
	 * Compares two values for the comparison nodes: numbers (of any type, or numeric text against
	 * a number) by value, other values by their text. Returns null when either side is null.
	 */
	protected Integer compareValue(Object left, Object right) {

		if (left == null || right == null) {
			return null;
		}
		if (left instanceof Number || right instanceof Number) {
			// Numeric comparison is tried only when at least one side is a Number; a String side
			// is trimmed and parsed, so 5 against " 5 " compares equal.
			BigDecimal l = toNumber(left), r = toNumber(right);
			if (l != null && r != null) {
				return new Integer(l.compareTo(r));
			}
		}
		// Text comparison is used when either side will not parse, and also when neither side is a
		// Number, so "10" against "9" as two strings gives a negative result.
		return new Integer(String.valueOf(left).compareTo(String.valueOf(right)));

	}

	private BigDecimal toNumber(Object o) {

		try {
			// Doubles go through their shortest decimal text, so 0.1 becomes 0.1; a NaN or
			// infinite value throws NumberFormatException and so falls back to text.
			if (o instanceof Double || o instanceof Float) {
				return BigDecimal.valueOf(((Number) o).doubleValue());
			}
			// Strings are trimmed first because BigDecimal's parser rejects surrounding spaces.
			return getBigDecimalValue(o instanceof String ? ((String) o).trim() : o);
		} catch (NumberFormatException ex) {
			return null;
		}

	}
}
