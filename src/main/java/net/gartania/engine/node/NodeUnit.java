/*
 * A plain holder for one tag unit of an HTML unit, giving its character span, its type code, its
 * value and an optional explicit field index.
 */
package net.gartania.engine.node;

/**
 * <p>
 * HTML单元的标记单元：标记之间的文本（类型0）或一个标记（F_字段4、V_变量6、NEXT 99、其它100）
 * </p>
 * 位置为编译后内容中的字符偏移。
 */
public class NodeUnit {
	private int startPos = 0;

	private int endPos = 0;

	private int type = 0;

	private String value = null;

	// 指定的字段索引，-1表示未指定
	private int index = -1;

	public NodeUnit() {
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * 取字段索引：标记指定了索引（如F_1(12)）时返回该索引，否则返回调用者按顺序计算的位置
	 * 
	 * @param defaultIndex
	 *            调用者当前的字段顺序位置
	 */
	public int getIndex(int defaultIndex) {
		// An explicit index wins. For example, setIndex(12) makes getIndex(3) return 12, while the
		// default -1 makes it return 3.
		return (index == -1) ? defaultIndex : index;
	}
}
