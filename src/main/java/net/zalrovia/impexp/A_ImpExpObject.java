/*
 * Base for import/export handlers. A subclass turns an id into an XML fragment, parses such a
 * fragment back into an object, and imports that object. setConnection must be called first, and
 * failures collect in a shared alert buffer.
 */
package net.zalrovia.impexp;

import java.sql.Connection;
import java.util.ArrayList;

import org.w3c.dom.Node;

public abstract class A_ImpExpObject {
    public static int IMPORT_SUCCESS=0;
    public static int IMPORT_FAILURE=1;

    protected Connection conn=null;
    /**
     * Messages are appended and never cleared here, so one instance collects messages across
     * several imports.
     */
    protected StringBuffer alertMessage=new StringBuffer();

    public abstract String getExportXmlString(String id);

    public abstract Object getObjectFromXmlNode(Node nodeElement);

    public abstract int importFromObject(Object impObject);


    public void setConnection(Connection conn){
        this.conn=conn;
    }
    protected void addAlertMessage(String message){
        alertMessage.append(message);
    }
    /**
     * Returns the live buffer, not a copy.
     */
    public StringBuffer getAlertMessage(){
        return this.alertMessage;
    }
    /**
     * Does nothing here; subclasses may override it.
     */
    public void addObjectCache(ArrayList values){
    }
}
