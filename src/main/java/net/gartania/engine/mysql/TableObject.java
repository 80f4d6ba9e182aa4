/*
 * Calls the statement builder for the current actionType: insert for add, update for update,
 * delete for delete; any other action type generates nothing.
 */
package net.gartania.engine.mysql;

import net.sylaria.common.I_TemplateConstant;

public class TableObject extends net.gartania.engine.TableObject implements Cloneable {

    /**
     * 生成操作语句
     */
    public void initTableSQL()throws Exception{
        if(actionType == I_TemplateConstant.ACTION_TYPE_ADD){
            getInsertSQLStatement();
        }else if(actionType == I_TemplateConstant.ACTION_TYPE_UPDATE){
            getUpdateSQLStatement();
        }else if(actionType == I_TemplateConstant.ACTION_TYPE_DELETE){
            getDelStatement();
        }
    }

}
