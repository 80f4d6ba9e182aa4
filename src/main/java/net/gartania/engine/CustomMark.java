/*
 * Records one custom mark from compiled template content: its name, the offsets of the mark text,
 * and a type code that setType derives from the mark's prefix. Template.readMarks builds these and
 * sets both offsets to -1 for marks known only from the header name list.
 */
package net.gartania.engine;

import java.io.Serializable;

import net.sylaria.common.I_CustomConstant;

/**
 * <p>
 * 编译后模板内容中的自定义标记（字段、组件、替换标记等）
 * </p>
 * 模板索引区每行的格式为 开始位置/结束位置/标记，标记的前两个字符表示类型（见I_CustomConstant），
 * 其余部分为名称，如 C_dataList 表示组件dataList。
 */
public class CustomMark implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Offset where the mark text starts in the decoded body, as reported by the matcher.
	 */
	private int startPosition = 0;

	/**
	 * End offset, exclusive, of the same match.
	 */
	private int endPosition = 0;

	private String name = null;

	/**
	 * Stays -1 until setType recognises a prefix.
	 */
	private int type = -1;

	public CustomMark() {
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPosition) {
		this.endPosition = endPosition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	/**
	 * 由标记文本设置类型：按前缀 ^H ^B $B $H F_ C_ V_ S_ NEXT PAGE 取对应的整数类型，
	 * 不能识别的标记类型为-1
	 * 
	 * @param mark
	 *            标记文本，如 F_userName、^B
	 */
	public void setType(String mark) {
		// Reset first, so a null or unrecognised mark gives -1 even after an earlier call set a
		// type.
		type = -1;
		if (mark == null)
			return;
		// Prefixes are tested in this fixed order and the first match wins, which matters whenever
		// one constant begins with another.
		if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_NEXT))
			type = I_CustomConstant.CUSTOM_TYPE_NEXT;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_PAGINATION))
			type = I_CustomConstant.CUSTOM_TYPE_PAGINATION;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_HTML))
			type = I_CustomConstant.CUSTOM_TYPE_HTML;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_PRE_BODY))
			type = I_CustomConstant.CUSTOM_TYPE_PRE_BODY;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_END_BODY))
			type = I_CustomConstant.CUSTOM_TYPE_END_BODY;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_END_HTML))
			type = I_CustomConstant.CUSTOM_TYPE_END_HTML;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_FIELD))
			type = I_CustomConstant.CUSTOM_TYPE_FIELD;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_COMPONENT))
			type = I_CustomConstant.CUSTOM_TYPE_COMPONENT;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_VARIABLE))
			type = I_CustomConstant.CUSTOM_TYPE_VARIABLE;
		else if (mark.startsWith(I_CustomConstant.STR_CUSTOM_TYPE_REPLACE))
			type = I_CustomConstant.CUSTOM_TYPE_REPLACE;
	}
}
