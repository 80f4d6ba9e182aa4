/*
 * Describes one column of a list: its field, alias, display settings, links, role-based access
 * flags, statistics method, numeric precision, parsed URL operations and expression node. The
 * owning ListObject and the column index are assigned only from package code. Several setters
 * normalise null to "" or derive flags as a side effect, so the order of setter calls affects the
 * result.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import net.gartania.engine.common.I_ListItem;
import net.gartania.engine.node.ListFieldExpression;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.StringTools;


public class ListField implements I_ListItem ,Serializable  {
	    private static final long serialVersionUID = 1L;
		public static final int STATISTIC_METHOD_COUNT=1;
		public static final int STATISTIC_METHOD_SUM=2;

	    private int list_Id=0;
	    private int listFieldId=0;
	    private String listItemName="";
	    private String columnWidth;
	    
	    private int field_Id=0;
	    private String fieldAlias = "";
	    private String linkTarget = "";
	    private String url="";
	    private String value; 
	    /**
	     * ListLinkObject entries added through add() and read through get() and length(), and
	     * get() casts each element back.
	     */
	    private Vector listLinks = new Vector();
	    private int fieldType = 0;
	    private String codeAlias;
	    private boolean _isCodeItem = false;
	    private int formControl;
	    private String roleId;
	    private String linkRoleId;
	    private int noWrap;
	    private int usingIndex;
	    private boolean isShowZeroValue=false;
	    
	    private boolean viewAccessByRole=false;
	    private boolean linkAccessByRole=false;
	    private int statMethod=0;
	    /**
	     * -1 until package code assigns the column position with setIndex.
	     */
	    private int index=-1;  
	    private ListObject listObject=null;
		private int precision = 0;
		private ArrayList urlOperation = null;
		private boolean systemField;
		private SimpleNode expressionNode=null;

	    public void add(ListLinkObject listLink) {
	        listLinks.add(listLink);
	    }
	    void setListObject(ListObject listObject) {
	        this.listObject = listObject;
	    }
	    public ListObject getListObject(){
	        return listObject;
	    }
	    public ListLinkObject get(int index) {
	        return (ListLinkObject) listLinks.get(index);
	    }
	    public int length() {
	        return listLinks.size();
	    }

	    public String getListItemName() {
	        return listItemName;
	    }

	    public String getUrl() {
	        return url;
	    }

	    public void setField_Id(int field_Id) {
	        this.field_Id = field_Id;
	    }

	    public void setLinkTarget(String linkTarget) {
	        this.linkTarget = linkTarget;
	    }

	    public void setList_Id(int list_Id) {
	        this.list_Id = list_Id;
	    }

	    public void setListFieldId(int listFieldId) {
	        this.listFieldId = listFieldId;
	    }

	    public void setListItemName(String listItemName) {
	        // Null is stored as "" so getters never return null after this setter.
	        this.listItemName = listItemName == null ? "" : listItemName;
	    }

	    public void setUrl(String url) {
	        this.url = url==null?"":url;
	    }

	    public int getField_Id() {
	        return field_Id;
	    }

	    public String getLinkTarget() {
	        return linkTarget;
	    }

	    public int getList_Id() {
	        return list_Id;
	    }

	    public int getListFieldId() {
	        return listFieldId;
	    }

	    @Override
	    public String getFieldAlias() {
	        return fieldAlias;
	    }

	    public void setFieldAlias(String fieldAlias) {
	        // A null alias becomes "", and any other alias is trimmed.
	        this.fieldAlias = fieldAlias==null?"":fieldAlias.trim();
	    }

	    public String getValue() {
	        return value;
	    }

	    public void setValue(String value) {
	        // The field itself stays null until this setter runs, after which it is never null.
	        if (value == null)
	            this.value = "";
	        else
	            this.value = value;
	    }

	    @Override
	    public int getFieldType() {
	        return fieldType;
	    }

		@Override
		public void setFieldType(int fieldType) {
	        this.fieldType = fieldType;
	    }
	    // reads the scale from a type declaration such as "(10,2)"
	    public void setFieldType(String fieldType) {

	    	// For "(10,2)", the comma is at 3 so pos1 is 4, the ")" is at 5, and "2" is parsed.
	    	// Without a comma pos1 is 0, and precision keeps its previous value. A non-numeric
	    	// scale throws NumberFormatException.
	    	int pos1 = fieldType.indexOf(",") +1;
	    	int pos2 = fieldType.lastIndexOf(")");
	    	if (pos1 > 1 && pos2 > pos1)
	    		 precision = Integer.parseInt(fieldType.substring(pos1, pos2));
		}
		public String getCodeAlias() {
	        return codeAlias;
	    }

	    public void setCodeAlias(String codeAlias) {

	        this.codeAlias = codeAlias==null?"":codeAlias;
	        // A code item needs a dot after the first character: "a.b" qualifies, while ".b" and
	        // "ab" do not.
	        this._isCodeItem = !this.codeAlias.equals("") && this.codeAlias.indexOf(".") > 0;

	    }

	    @Override
	    public boolean isCodeItem() {
	        return this._isCodeItem;
	    }

	    public int getFormControl() {
	        return formControl;
	    }

	    public void setFormControl(int formControl) {
	        this.formControl = formControl;
	    }

	    public int getNoWrap() {
	        return noWrap;
	    }

	    public void setNoWrap(int noWrap) {
	        this.noWrap = noWrap;
	    }
	    
	    @Override
	    public String getUsingField(){
	        // Dots become underscores, so "t.name" gives "t_name".
	        return this.fieldAlias!=null? this.fieldAlias.replace('.','_'):"";
	    }
	    
	    public int getUsingIndex(){
	        return usingIndex;
	    }
	    
	    public void setUsingIndex(int usingIndex){
	        this.usingIndex=usingIndex;
	    }
		/**
		 * Only 1 turns zero display on, and any other value turns it off.
		 */
		public void SetShowZeroValue(int isShow) {
			this.isShowZeroValue=isShow==1;
		}
		@Override
		public boolean showZeroValue(){
			return isShowZeroValue;
		}


	    public String getRoleId() {
	        return roleId;
	    }

	    public String getLinkRoleId(){
	        return this.linkRoleId;
	    }

	    public void setRoleId(String roleId) {
	        this.roleId = roleId;
	        // The flag is only ever set to true, so a later blank role does not clear it.
	        if(this.roleId!=null&&!this.roleId.trim().equals("")){
                viewAccessByRole=true;
	        }
	    }

	    public void setLinkRoleId(String roleId) {
            this.linkRoleId = roleId;
            if(this.linkRoleId!=null&&!this.linkRoleId.trim().equals("")){
                linkAccessByRole=true;
            }
        }

	    public int getIndex(){
	        return this.index;
	    }
	    void setIndex(int index){
	        this.index=index;
	    }
	    public boolean isViewAccessByRole(){
	        return viewAccessByRole;
	    }

	    public boolean isLinkAccessByRole(){
	        return linkAccessByRole;
	    }

	    // summing is only allowed for field types 1 and 256
	    public void setStatMethod(int statMethod){
	    	// A field id of 0 rejects every method. The type check reads the current fieldType, so
	    	// setFieldType(int) must run first. A rejected call keeps the previous statMethod.
	    	if ((field_Id == 0) || (statMethod == STATISTIC_METHOD_SUM&& !(fieldType==I_DbConstant.TYPE_INT||fieldType==I_DbConstant.TYPE_FLOAT)))
	    			return;
	        this.statMethod = statMethod;
	    }

	    public int getStatMethod(){
	        return this.statMethod;
	    }
	    public void setColumnWidth(String columnWidth) {
			this.columnWidth = columnWidth;
		}
	    public String getWidthAttribute(){
	    	// The leading space lets the result be appended directly inside an HTML tag, and a
	    	// blank width adds nothing.
	    	if (StringTools.isBlankStr(columnWidth))
	    		return "";
	    	else
	    		return " width=\"" + columnWidth + "\"";
	    }
	    
		public String getColumnWidth() {
			return columnWidth;
		}
		public void parseUrlOpration() {
			try {
				// On failure the exception is printed and urlOperation is cleared to null.
				urlOperation=ListFieldExpression.getFieldExpression(this);
			} catch (Exception e) {
				urlOperation=null;
				e.printStackTrace();
			}
		}
		public ArrayList getUrlOpration(){
			return this.urlOperation;
		}
		public int getPrecision(){
			// 0 unless a scale was read by setFieldType(String).
			return precision;
		}
		public boolean isSystemField() {
			return systemField;
		}
		public void setSystemField(boolean systemField) {
			this.systemField = systemField;
		}
		public void setExpressionNode(SimpleNode expressionNode) {
			this.expressionNode = expressionNode;
		}
		public SimpleNode getExpressionNode() {
			return expressionNode;
		}
}
