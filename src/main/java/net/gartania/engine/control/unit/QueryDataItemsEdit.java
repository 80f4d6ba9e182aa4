/*
 * Turns the rows submitted from an edited query list into one SQL UPDATE per table and row. The
 * constructor parses a definition made of "listFieldId,requestParameter" pairs separated by
 * semicolons. For each pair it reads the parameter's values from the request and groups the
 * matched list fields by table alias into TableObjects, with system fields as the WHERE keys.
 * doPost then prepares one statement per table and, for each row index, loads that row's values
 * into the fields of every table and executes. The row count and the value arrays, keyed by full
 * field alias, are shared from construction through doPost.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.StringTools;

public class QueryDataItemsEdit {
    /**
     * Holds the tables built from the definition, one per alias; it stays null when no pair
     * matched a list field with submitted values, and doPost then does nothing.
     */
    private TableObject[] usingTables = null;
    private ObjectCache cache = null;

    public QueryDataItemsEdit(ListObject listObject, String definition, TemplateContext context) {
        String tempConfig = null ;
        if( context != null  && context.getTemplate() != null ){
            tempConfig = context.getTemplate().getTempConfig() ;
        }
        // The cache resolves table aliases to table names and uses the template's configuration
        // when one is available.
        cache = ObjectCache.getInstance(tempConfig, null) ;
        this.listObject = listObject ;
        
        I_ValuesObject request = null;
        // Multipart submissions carry their parameters in the upload request, so values are read
        // from there rather than from the plain servlet request.
        if( context.getFileUpload() != null )request = context.getFileUpload().getRequest();
        else request = new RequestObject(context.getRequest()) ;
        
        // Entries without a comma are ignored. For example, "3,name;7,id" binds list field 3 to
        // parameter "name" and list field 7 to "id"; a non-numeric first part throws
        // NumberFormatException.
        String[] temp = definition.split(";");
        for( int i = 0 ; i < temp.length ; i ++) {
            if( temp[i].indexOf(",") != -1 ){
                String[] parameters = temp[i].split(",");
                ListField listField = this.findListField(Integer.parseInt(parameters[0]));
                if( listField  == null )continue;
                String[] values = request.getParameterValues(parameters[1].trim()) ;
                if( values == null )continue;
                // Keyed by the full "alias.column" name, so a later pair for the same field
                // replaces the earlier array.
                dataValues.put(listField.getFieldAlias(),values) ;
                // Only the first system field with values sets the row count; with three submitted
                // keys, dataLines becomes 3. setTableValues indexes every other array by these
                // rows, so they must be at least as long.
                if( listField.isSystemField() && dataLines == -1 ){
                    dataLines = values.length ;
                }
                
                
                TableField field = new TableField() ;
                field.setCnFieldName(listField.getListItemName());
                field.setFieldType(listField.getFieldType());
                String fieldAlias = listField.getFieldAlias() ;
                field.setFieldName(fieldAlias.substring(fieldAlias.indexOf(".")+1));
                field.setFormCtrlName(parameters[1].trim()) ;
                // The alias is split at its first dot: "t1.amount" gives table alias "t1" and
                // column "amount". An alias without a dot makes substring(0, -1) throw.
                this.addFieldToTable(fieldAlias.substring(0, fieldAlias.indexOf(".")), field, listField.isSystemField() );
            }
        }
        // The list is only needed during construction, so it is copied into the array and dropped.
        if( list != null && list.size() > 0 ){
            usingTables = new TableObject[list.size()];
            usingTables = (TableObject[])list.toArray(usingTables) ;
            list = null ;
        }
    }
    
    /**
     * Stays -1 when no system field had values, and then the row loop in doPost runs zero times.
     */
    private int dataLines = -1 ;
    private ArrayList list = null;
    /**
     * Finds or creates the TableObject for an alias, keeping first-seen order. A new table is
     * marked for update and named from the cache's pair, whose first element is the table name and
     * second the business name. System fields become WHERE keys and all others become SET columns.
     */
    private void addFieldToTable(String alias, TableField field, boolean isSysField ){
        TableObject table = null ;
        if( list != null ){
            for( int i = 0 ; i < list.size(); i ++ ){
                if(( (TableObject)list.get(i)).getAlias().equals(alias)){
                    table = (TableObject)list.get(i) ;
                    break ;
                }
            }
            if( table == null  ){
                String[] names = cache.getTableByAlias(alias);
                table = TableObject.getInstance();
                table.setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE) ;
                table.setTableName(names[0]);
                table.setBusinessName(names[1]) ;
                table.setAlias(alias);
                list.add(table);
            }
        }else{
            list = new ArrayList();
            String[] names = cache.getTableByAlias(alias);
            table = TableObject.getInstance();
            table.setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE) ;
            table.setTableName(names[0]);
            table.setBusinessName(names[1]);
            table.setAlias(alias);
            list.add(table);
        }
        if( isSysField ){
            table.addSysField(field);
        }else{
            table.add(field);
        }
    }
    
    public int getDataLines(){
        return this.dataLines ;
    }
    
    private ListObject listObject = null;
    /**
     * Linear search by list field id; it returns null for an unknown id, which the constructor
     * skips.
     */
    private ListField findListField(int index ){
        for( int i = 0 ; i < listObject.length() ; i ++ ){
            if( listObject.get(i).getListFieldId() == index )return listObject.get(i);
        }
        return null ;
    }
    private HashMap dataValues = new HashMap();
    

    
    /**
     * Each table must have at least one system field, or an exception naming the table and alias
     * is thrown. Tables with only system fields are skipped. The statement is prepared once per
     * table, reused for every row and closed in finally even when a row fails. Each row's call to
     * setTableValues fills every table, not only the current one.
     */
    public void doPost(Connection conn) throws Exception {
        if( usingTables == null) return ;
        TableObject theTable = null;
        for( int i = 0; i < usingTables.length; i++ ){
            theTable = usingTables[i] ;
            if( theTable.sysLength() == 0 )
                throw new Exception("\u67e5\u8be2\u5217\u8868\u7684\u7f16\u8f91\u660e\u7ec6\u4e2d\u8868["+theTable.getBusinessName()+",\u522b\u540d"+theTable.getAlias()+"]\u9700\u5b9a\u4e49\u7cfb\u7edf\u5b57\u6bb5");
            if( theTable.length() == 0)continue;
            String sql = this.getUpdateSql(theTable);
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
            for(int j = 0 ; j < dataLines; j ++ ){
                this.setTableValues(I_TemplateConstant.ACTION_TYPE_UPDATE,j) ;
                this.updateUserData(ps,theTable);
            }
            } finally {
            ConnectionManager.close(ps);
            }
        }
    }
    /**
     * Placeholders are numbered from 1 over the SET columns in field order, then continue over the
     * keys. For example, fields a and b with key id give "Update T set a=?,b=? where id=?" with
     * indices 1, 2 and 3, which are stored on the fields for binding.
     */
    private String getUpdateSql(TableObject theTable)throws Exception{
        StringBuffer sb = new StringBuffer("Update ") ;
        sb.append(theTable.getTableName()).append(" set ");
        int index = 1 ;
        for( int i = 0 ; i < theTable.length() ; i ++ ){
            if( i > 0 ) sb.append(",");
            theTable.get(i).setUsingIndex(index++);
            sb.append(theTable.get(i).getFieldName()).append("=?");
        }
        if( theTable.sysLength() > 0 ){
            sb.append(" where ");
            for( int i = 0 ; i < theTable.sysLength() ; i ++ ){
                if( i > 0 ) sb.append(" and ");
                theTable.getSysField(i).setUsingIndex(index++);
                sb.append(theTable.getSysField(i).getFieldName()).append("=?");
            }
        }
        return sb.toString() ;
    }
    
    /**
     * Binds one row and executes it once. An empty INT, FLOAT or date field is bound as SQL NULL;
     * a date is first normalized, then bound as a timestamp; any other value is bound as a string.
     * Keys are then bound by type.
     */
    protected void updateUserData( PreparedStatement ps, TableObject theTable)throws Exception{
        TableField theField = null;
        for( int k = 0 ; k < theTable.length() ; k ++ ){
            theField = theTable.get(k) ;
            switch( theField.getFieldType() )
            {
            case I_DbConstant.TYPE_INT:
                if( theField.isEmptyValue() ) ps.setNull(theField.getUsingIndex(),Types.INTEGER) ;
                else ps.setInt(theField.getUsingIndex(),theField.toNumber() );
            break;
            case I_DbConstant.TYPE_FLOAT:
                if( theField.isEmptyValue() ) ps.setNull(theField.getUsingIndex(),Types.FLOAT) ;
                else ps.setDouble(theField.getUsingIndex(),theField.toFloat() );
            break;
            default:
                if( theField.isDate() )
                {
                    if( theField.isEmptyValue() )
                        ps.setNull(theField.getUsingIndex(),Types.DATE) ;
                    else {
                        // The field keeps the normalized text, so the timestamp conversion always
                        // sees the "yyyy-MM-dd HH:mm:ss" form.
                        theField.setFieldValue(this.formatTheDatetoString(theField.getFieldValue()));
                        ps.setTimestamp(theField.getUsingIndex(),StringTools.stringToTimestamp(theField.getFieldValue()));
                    }
                }
                else ps.setString(theField.getUsingIndex(), theField.getFieldValue());
                break;
            }
        }
        for( int k = 0 ; k < theTable.sysLength() ; k ++ ){
            theField = theTable.getSysField(k) ;
            if( !theField.isEmptyValue()){
                if( theField.getFieldType() != I_DbConstant.TYPE_INT
                        && theField.getFieldType() != I_DbConstant.TYPE_FLOAT){
                    ps.setString(theField.getUsingIndex(), theField.getFieldValue());
                }else if(theField.getFieldType() == I_DbConstant.TYPE_INT){
                    ps.setInt(theField.getUsingIndex(),theField.toNumber());
                }else if(theField.getFieldType() == I_DbConstant.TYPE_FLOAT){
                    ps.setDouble(theField.getUsingIndex(),theField.toFloat());
                }
            }else if(theField.getFieldValue().equals("")){
                throw new Exception("\u8868[" +theTable.getBusinessName()+"]\u7684\u7cfb\u7edf\u5b57\u6bb5["+theField.getCnFieldName()+"]\u672a\u80fd\u8d4b\u503c\uff01");
            }
        }
        ps.execute() ;
    }

    /**
     * 格式化时间，若为空按无时间处理,全部返回yyyy-MM-dd HH:mm:ss
     */
    protected String formatTheDatetoString(String strDate) throws Exception{
        // Blank input returns null without parsing.
        if(strDate.trim().equals("")) return null;
        
        // A value without a space gets " 00:00:00" appended, and slashes become dashes. Parsing
        // and reformatting then pads single-digit parts, so a month written as 1 comes back as 01.
        String strNewDate = new String((strDate.trim().indexOf(" ") > 0)?strDate:strDate+" 00:00:00");
        strNewDate = strNewDate.replaceAll("/","-");
        try{
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = df.parse(strNewDate);
            return df.format(myDate);
        }catch(ParseException ex){}
        throw new Exception("\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\uff08"+strDate+"\uff09\uff01");
    }

    
    /**
     * Copies the values at one row index from dataValues into the fields of every table. A null or
     * empty key value throws an exception naming the field, so no row is updated without complete
     * keys.
     */
    private void setTableValues(int action_Type, int index ) throws Exception{
        String[] arrTempValue = null;
        TableField theField = null;
        for( int i = 0 ; i < usingTables.length; i++ ){
            usingTables[i].setActionType(action_Type) ;
            for( int j = 0 ; j < usingTables[i].length(); j ++ ){
                theField = usingTables[i].get(j) ;
                arrTempValue = (String[])this.dataValues.get(theField.getFullAliasName());
                theField.setFieldValue(arrTempValue[index]) ;
            }
            for( int j = 0 ; j < usingTables[i].sysLength(); j ++ ){
                theField = usingTables[i].getSysField(j) ;
                arrTempValue = (String[])this.dataValues.get(theField.getFullAliasName());
                if( arrTempValue[index] == null || arrTempValue[index].equals(""))
                    throw new Exception("\u67e5\u8be2\u5217\u8868\u7f16\u8f91\u660e\u7ec6\u7684\u7cfb\u7edf\u5b57\u6bb5["+theField.getCnFieldName()+"]\u5fc5\u987b\u8d4b\u503c");
                theField.setFieldValue(arrTempValue[index]) ;
            }
        }
    }
    
    
}
