/*
 * One output row of a list: ListFieldBean cells in column order and the row's position. add links
 * each cell back to this row. copyRow builds a new row of fresh cells from the same field
 * definitions, either copying the values or blanking them.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.ArrayList;

// 数据列表数据对象

public class ListObjectBean implements Serializable{
	
	private static final long serialVersionUID = -1L;
	
    private ArrayList listFields=new ArrayList();

    protected int rowIndex=-1;
    
    private boolean showRowIndex=true;
    
    /**
     * A negative index turns off index display for good; resetRowIndex changes only the number.
     */
    public ListObjectBean(int rowIndex){
    	this.rowIndex=rowIndex;
    	if(rowIndex<0) showRowIndex=false;
    }
    
    public int getRowIndex(){
    	return rowIndex;
    }
    
    public void resetRowIndex(int rowIndex){
    	this.rowIndex=rowIndex;
    }
    
    public boolean isShowRowIndex(){
    	return showRowIndex;
    }
    
    public void add(ListFieldBean theListField){
        theListField.parent=this;
        listFields.add(theListField);
    }
    
    public ListFieldBean get(int index){
        return (ListFieldBean)listFields.get(index);
    }

    public int length(){
        return listFields.size();
    }
    
    /**
     * With isCopyValue false, every new cell gets "" for both its value and its link value.
     */
    public ListObjectBean copyRow(int rowIndex,boolean isCopyValue) throws Exception{
    	ListObjectBean row=new ListObjectBean(rowIndex);
    	ListFieldBean f,field;
        for(int i=0;i<listFields.size();i++){
        	f=(ListFieldBean)listFields.get(i);
        	field=ListFieldBean.getInstance(f.listField,f.paraObject);
        	if(isCopyValue){
        		field.setOriginalValue(f.getOriginalValue());
        		field.setLinkValue(f.linkValue);
        	} else
        		field.setListFieldValue("","");
        	row.add(field);
        }
    	return row;
    }
}
