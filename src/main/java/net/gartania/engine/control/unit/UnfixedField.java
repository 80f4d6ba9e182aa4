/*
 * Holds one query-form column's submitted values, one per row, read by row index. File-control
 * columns take their bytes from uploaded files through fileIndex instead of the text values. Text
 * and bytes are converted with the save encoding read once from Configuration, and the column name
 * is derived lazily from the alias.
 */
package net.gartania.engine.control.unit;

import java.io.Serializable;

import net.gartania.engine.common.I_Field;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.util.Configuration;

public class UnfixedField implements I_Field, Serializable{
    private final static long serialVersionUID = -1L ;
    private  static String saveEncoding = Configuration.getInstance().getSaveEncoding() ;
    protected UnfixedField(){

    }

    protected UnfixedField relatedField = null ;
    protected boolean extendField = false ;
    protected UpFiles files ;
    protected String[] columnValues ;
    /**
     * Maps a row index to an upload index in files; when it is null, file columns read as null or
     * empty.
     */
    protected int[] fileIndex = null ;
    protected String fieldAlias ;
    private String fieldName ;
    protected int fieldType;
    protected String formControlName ;
    protected int formControlType ;
    protected boolean _isCodeItem ;
    /**
     * A file control returns the row's upload bytes, and any other control encodes its text with
     * the save encoding; a null text value gives null.
     */
    public byte[] getBytesValue(int index)throws Exception{
        if(this.formControlType == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE){
            byte[] bt = null ;
            if( fileIndex !=null )bt = files.getUpFileIncNull(fileIndex[index]).getBytes();
            return bt ;
        }
        if( columnValues[index] == null )return null ;
        return columnValues[index].getBytes(saveEncoding) ;
    }
    public int valuesLength(){
        if( columnValues == null )return 0 ;
        return columnValues.length ;
    }
    /**
     * Returns the first row's value, with checked exceptions from getValue rethrown as
     * IllegalStateException.
     */
    @Override
    public String getFieldValue() {
        if( valuesLength() == 0 )return null ; // nothing submitted for this column
        try{
            return this.getValue(0) ;
        }catch(Exception ex){
            throw new IllegalStateException(ex) ; }
    }
    public void setFieldValue( int index, String value)throws Exception{
        columnValues[index]  = value ;
    }
    /**
     * Only file controls on BLOB columns decode upload bytes with the save encoding; file controls
     * on other types fall through to columnValues.
     */
    public String getValue(int index) throws Exception{
        if(this.formControlType == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE
                && this.fieldType == I_DbConstant.TYPE_BLOB){
            byte[] bt = null ;
            if( fileIndex !=null )bt = files.getUpFileIncNull(fileIndex[index]).getBytes();
            if( bt == null )return null ;
            return new String(bt,saveEncoding) ;
        }
        return columnValues[index] ;
    }
    public String getFieldAlias(){ return fieldAlias ;}
    @Override
    public int getFieldType(){ return fieldType ;}
    public int getFormControlType() {return this.formControlType ;}
    @Override
    public String getFieldName(){
        // Cached after the first call: "t1.amount" gives "amount", and an alias without a dot
        // gives the whole alias.
        if( fieldName == null ){
            int pos = fieldAlias.indexOf(".") ;
            fieldName = fieldAlias.substring(pos+1);
        }
        return fieldName ;
    }
    /**
     * A column is empty when it has no values, or when the index is past the end or the value is
     * null or "". File controls check the upload's bytes instead, without that bounds check.
     */
    public boolean isEmptyValue(int index) {
        if(columnValues == null )return true ;
        if(this.formControlType == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE){
            byte[] bt = null ;
            if( fileIndex !=null )bt = files.getUpFileIncNull(fileIndex[index]).getBytes();
            return ( bt == null || bt.length == 0) ;
        }
        return (index >= columnValues.length || columnValues[index] == null || columnValues[index].equals("")) ;
    }
    public UnfixedField getRelatedField(){ return relatedField ; }
    public boolean isExtendField(){ return this.extendField; }
}
