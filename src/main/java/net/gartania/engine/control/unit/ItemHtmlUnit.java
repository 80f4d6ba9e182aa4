/*
 * Holds the identity, type, name and compile state of one HTML unit, together with the parse tree
 * built from its content. The tree is rebuilt on each setContent call and read through
 * getSimpleNode.
 */
package net.gartania.engine.control.unit;

import java.io.StringReader;

import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.el.SimpleNode;

/**
 * <p>
 * 栏目列表单元(类型4)和工作流操作样式单元(类型5)：内容由ItemUnitParser解析为执行树，
 * 执行树缓存后供各请求共用
 * </p>
 */
public class ItemHtmlUnit implements I_HtmlUnit {

	private int id = 0;

	private int type = 0;

	private String unitName = null;

	private int state = 0;

	private SimpleNode simpleNode = null;

	public ItemHtmlUnit() {
	}

	/**
	 * 设置单元内容，已编译(state不为0)时解析为执行树
	 */
	@Override
	public void setContent(String content, String indexArea, int state) throws Exception {
		this.state = state;
		// Clearing first means an uncompiled unit or null content leaves no tree from an earlier
		// call, so getSimpleNode returns null.
		simpleNode = null;
		if (state != 0 && content != null) {
			// A parse failure is thrown out of setContent after state has already been updated,
			// and the tree stays null.
			simpleNode = new ItemUnitParser().parse(new StringReader(content));
		}
	}

	public SimpleNode getSimpleNode() {
		return simpleNode;
	}

	@Override
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	@Override
	public String getUnitName() {
		return unitName;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}
}
