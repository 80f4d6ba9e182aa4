/*
 * Base type for template directives: a parsed ASTDirective node calls render, passing itself, so
 * the directive can read the node's children and write output. setLocation records the source
 * position for later lookup. Subclasses emit text through the shared static write helper.
 */
package net.gartania.engine.node.directive;

import java.io.OutputStream;
import java.io.Writer;

import net.gartania.engine.node.context.Context;
import net.gartania.engine.node.el.Node;
import net.sylaria.util.Configuration;

/**
 *
 * 指令父类
 *
 */
public abstract class Directive implements DirectiveConstants, Cloneable{

	//保存时使用的编码
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	//指令位置信息
    private int line = 0;
    private int column = 0;

    /**
     * Stores the source line and column; both stay 0 until this is called.
     */
    public void setLocation(int line, int column){
        this.line = line;
        this.column = column;
    }

    //获取位置的方法
    public int getLine(){
        return line;
    }

    public int getColumn(){
        return column;
    }

    //获取指令名
    public abstract String getName();

    //获取指令类型
    public abstract int getType();

    //初始化方法
    public void init(Context context,Node node) throws Exception {

    }

    //处理指令
    public abstract boolean render(Context context, Object writer, Node node) throws Exception;

    //向writer写入内容
    protected static final void write(Object writer, String content)
            throws java.lang.Exception{
    	// Byte streams get the text encoded with the save encoding, read once from Configuration
    	// when the class loads; any other writer object is cast to Writer and receives the
    	// characters directly.
    	if(writer instanceof OutputStream){
    		((OutputStream)writer).write(content.getBytes(saveEncoding));
    	}
    	else{
    		((Writer)writer).write(content);
    	}

    }

}
