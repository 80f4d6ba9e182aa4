package net.gartania.engine.node;

/**
 * <p>
 * 模板语言解析器的父类
 * </p>
 * 语法树节点的构造函数以解析器为参数；ItemUnitParser和TemplateNodeParser继承此类。
 */
public abstract class Parser implements I_ParserConstant {

	public Parser() {
	}
}
