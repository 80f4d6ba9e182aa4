/*
 * Supplies MySQL SQL for a template-class tree whose hierarchy codes grow by three characters at
 * each level. New ids come from the "tclass" sequence, and moving a subtree marks it with '$' and
 * then rewrites its prefix.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

public class  TemplateClassManager extends net.zalrovia.manager.TemplateClassManager{
	@Override
	protected String getChildHierarchySql(int id) {
		// The first row is the node's own code, and the second is the largest code among its
		// direct children (its prefix plus three characters).
		String sql = "select hierarchy,0 from templateClassDefine_sys where Id="+id+" union select max(a.hierarchy),0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id="+id+" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
		return sql;
	}
	@Override
	protected String getChildHierarchySql1() {
		String sql = "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
		return sql;
	}

	@Override
	protected String getAddTemplateClassSql() {
		int seq = new SequenceManager("tclass",this.conn).getNextSequence();
		String id = null;
		if(seq>0)
		{
			id="IFNULL(max("+seq+"),"+seq+")";
		}
		else
		{
			id="IFNULL(max(Id),0)+1";
		}
		String sql = " insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select "+id+",?,?,?  from templateClassDefine_sys";
		return sql;
	}
	
	@Override
	protected String getUpdateTemplateClassSql(String len,String oldHierarchy) {
		// Marks each row whose first len characters match oldHierarchy by prefixing '$', so the
		// rows can be found again for the rewrite.
		return "update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy,"+len+") in('"+oldHierarchy+"')";
	}

	@Override
	protected String getOrderOneTemplateClass(String resHierarchy,String newHierarchy)
	{
		// With res "001" and new "004", "$001002" matches "$001", and substring from 5 gives
		// "002", so the row becomes "004002".
		return "update templateClassDefine_sys set hierarchy=concat('"+newHierarchy+"',substring(hierarchy,"+(resHierarchy.length()+2)+")) where left(hierarchy,"+(resHierarchy.length()+1)+")='$"+resHierarchy+"'"; 
	}
}
