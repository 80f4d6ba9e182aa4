/*
 * Builds an ordered tree of menu-like items, each carrying display text, two links, a target
 * frame, a level, an arbitrary tag and an id whose SQL type is recorded with it. Children are kept
 * in a Vector in insertion order. add also links each new child to the one added before it, so
 * siblings form a doubly linked chain that getLeftNode and getRightNode walk without going back
 * through the parent.
 */
package net.gartania.engine.common;

import java.io.Serializable;
import java.util.Vector;

import net.sylaria.util.StringTools;

public class ItemNode implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String SAVE_ITEM_NODE = "save_item_node";

    private String nodeId;
    private int id;
    private Vector children = new Vector(); //子节点
    private ItemNode parentNode; //父节点
    private ItemNode leftNode; //同胞左节点
    private ItemNode rightNode; //同胞右节点
    private String name;
    private String url;
    private String url1;
    private String level;
    /**
     * Last child added to this node. It starts null, so the first child gets no left sibling.
     */
    private ItemNode previousNode = null; //设置左节点和右节点
    private String target;
    private Object tag;
    /**
     * Starts as the java.sql.Types integer code and changes only through setNodeId, so a caller
     * giving a text id must pass the matching type there.
     */
    private int nodeIdDataType = java.sql.Types.INTEGER; //4:INTEGER,12:VARCHAR
    private String resourceIcon;


    public void setId(int id)
    {
        this.id = id;
    }


    public int getId()
    {
        return id;
    }


    /**
     * Counts direct children only, not all descendants.
     */
    public int length()
    {
        return children.size();
    }


    public void add(ItemNode node) //相关数据必须在添加到列表前设置
    {
        node.setParentNode(this);
        children.add(node);

        // Sibling links are written only here. For children A then B, A's right node is B and B's
        // left node is A.
        node.leftNode = previousNode;
        if (previousNode != null)
            previousNode.rightNode = node;
        previousNode = node;
    }


    public ItemNode get(int index)
    {
        return (ItemNode) children.get(index);
    }
    

    public int getNodeIdDataType()
    {
		return nodeIdDataType;
	}


	public ItemNode getParentNode()
    {
        return parentNode;
    }


    public void setParentNode(ItemNode parentNode)
    {
        this.parentNode = parentNode;
    }


    public ItemNode getLeftNode()
    {
        return leftNode;
    }


    public ItemNode getRightNode()
    {
        return rightNode;
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public String getUrl()
    {
        return url;
    }


    public void setUrl(String url)
    {
        this.url = url;
    }


    public void setUrl1(String url1)
    {
        this.url1 = url1;
    }


    public String getUrl1()
    {
        return url1;
    }


    public String getLevel()
    {
        return level;
    }


    public void setLevel(String level)
    {
        this.level = level;
    }


    public String getTarget()
    {
        return target;
    }
    

    /**
     * Prefers a non-empty argument over the stored target: getTarget0("main") returns "main"
     * whatever was set, while null or "" falls back to the stored value passed through
     * StringTools.ifNull.
     */
    public String getTarget0(String _target)
    {
        if (_target != null && !_target.equals(""))
            return _target;
        return StringTools.ifNull(target);
    }

    /**
     * Ignores the stored target and formats only its argument as an HTML attribute with a leading
     * space: "_blank" gives  target="_blank", and null or "" gives "".
     */
    public String getTarget(String _target)
    {
        if (_target != null && !_target.equals(""))
            return " target=\"" + _target + "\"";
        else
            return "";
    }

    public void setTarget(String target)
    {
        this.target = target;
    }


	public String getNodeId()
	{
		return nodeId;
	}


	public void setNodeId(String nodeId, int type)
	{
		this.nodeId = nodeId;
		this.nodeIdDataType = type;
	}


	public void setTag(Object tag)
	{
		this.tag = tag;
	}


	public Object getTag()
	{
		return tag;
	}


	/**
	 * @param resourceIcon the resourceIcon to set
	 */
	public void setResourceIcon(String resourceIcon)
	{
		this.resourceIcon = resourceIcon;
	}


	/**
	 * @return the resourceIcon
	 */
	public String getResourceIcon()
	{
		return resourceIcon;
	}
}
