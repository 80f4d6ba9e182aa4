/*
 * Holds one result row as an ordered list of FieldDataObject cells, together with the row's
 * position in its list.
 */
package net.gartania.call.eo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 将数据中的一条记录运集于Collection中、来组合成一个简单的逻辑条目.注意：每个DataLineObject中的entry条数认为应该是一致的.
 */
public class DataLineObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private ArrayList fields = new ArrayList(); // 此处放置FieldDataObject
	private int rowIndex = -1; // 在List中的行索引位置,从0开始

	public DataLineObject(int index) {
		this.rowIndex = index;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void add(FieldDataObject field) {
		fields.add(field);
		// add sets the back-link that FieldDataObject.getParent returns.
		field.parent=this;
	}

	public FieldDataObject get(int i) {
		return (FieldDataObject) fields.get(i);
	}

	public int length() {
		return fields.size();
	}
}
