package net.gartania.engine.mysql;

public class TableObject extends net.gartania.engine.TableObject implements Cloneable {

    /**
     * 生成操作语句
     */
    public void initTableSQL()throws Exception{
        if(actionType == 0){
            getInsertSQLStatement();
        }else if(actionType == 1){
            getUpdateSQLStatement();
        }else if(actionType == 2){
            getDelStatement();
        }
    }

}
