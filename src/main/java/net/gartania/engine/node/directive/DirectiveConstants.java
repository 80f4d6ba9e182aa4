/*
 * Type codes for directives, marking them as either block or line directives.
 */
package net.gartania.engine.node.directive;

/**
 *
 *  定义指令类型
 *
 */
public interface DirectiveConstants {

	public static final int BLOCK = 1;
    public static final int LINE = 2;

}
