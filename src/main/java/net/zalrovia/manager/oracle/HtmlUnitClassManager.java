/*
 * Oracle SQL for a tree of HTML unit classes, where a child's hierarchy string extends its
 * parent's by three characters. The builders find a node's hierarchy and its last child's, insert
 * rows with a sequence or max+1 id, and renumber subtrees in two passes. The first pass marks a
 * subtree with a '$' prefix, and the second replaces that marked prefix with the new one.
 */
package net.zalrovia.manager.oracle;

import net.zalrovia.manager.SequenceManager;

public class HtmlUnitClassManager extends net.zalrovia.manager.HtmlUnitClassManager{
    
    /**
     * 返回查询当前父结点下子结点顺序信息SQL
     * @param id int
     * @return String SQL语句
     */
	@Override
	protected String getChildHierarchySql(int id){
		// The result holds the node's own hierarchy and the greatest direct child hierarchy, which
		// shares the prefix and is exactly three characters longer. Example: parent '001' with
		// children '001001' and '001002' gives '001' and '001002'. Oracle treats substr position 0
		// as 1.
		String sql = "select hierarchy,0 from HtmlUnitClassDefine_sys where Id=" + id +
				" union select max(a.hierarchy),0 from HtmlUnitClassDefine_sys a,HtmlUnitClassDefine_sys b where b.id=" + id +
				" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
		return sql;
	}
	
    /**
     * 返回查询最大子结点信息SQL
     * @return String SQL语句
     */	
	@Override
	protected String getChildHierarchySql1(){
		// Top-level nodes have three-character hierarchies.
		String sql = "select max(hierarchy) from HtmlUnitClassDefine_sys " +
						"where length(hierarchy)=3";
		return sql;
	}
    /**
     * 返回增加HtmlUnitClass实例的SQL
     * @return String SQL语句
     */
    @Override
    protected String getAddHtmlUnitClassSql() {
    	// Same sequence-or-max+1 id choice, using the "hclass" sequence.
    	int seq=new SequenceManager("hclass",conn).getNextSequence();
		String id=null;
		if(seq>0){
			id ="NVL(max("+seq+"),"+seq+")";
		}else{
			id="NVL(max(Id),0)+1";
		}
        String sql = "Insert into HtmlUnitClassDefine_sys(Id,parentId" +
        	",Type,Name,Hierarchy) select " +
                id+",?,?,?,? from HtmlUnitClassDefine_sys";
        return sql;
    }
    /**
     * 调整子结点顺序SQL
     * @param len String
     * @param oldHierarchy String
     * @return String
     */
    @Override
    protected String getUpdateHtmlUnitClassSql(String len,String oldHierarchy){
		// Marks every node whose first len characters equal oldHierarchy, so the marked subtree
		// cannot clash while others are renumbered.
		return "update HtmlUnitClassDefine_sys  set hierarchy=concat('$',hierarchy)" +
				" where substr(hierarchy,0," +len+")" +
				" in('"+oldHierarchy+"')";
	}
    /**
     * 修改一个层次
     * @param resHierarchy String
     * @param newHierarchy String
     * @return String
     */
    @Override
    protected String getOrderOneHtmlUnitClass(String resHierarchy,String newHierarchy){
        // Swaps the marked prefix for newHierarchy and keeps the tail from position length+2.
        // Example: resHierarchy '001002' and newHierarchy '001005' turn '$001002003' into
        // '001005003'.
        return "update HtmlUnitClassDefine_sys set hierarchy=concat('"+newHierarchy+"'" +
					",substr(hierarchy,"+(resHierarchy.length()+2)+")) where " +
					"substr(hierarchy,0,"+(resHierarchy.length()+1)+")" +
					"='$"+resHierarchy+"'";
    }
}
