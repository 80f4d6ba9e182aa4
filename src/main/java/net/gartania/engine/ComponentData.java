/*
 * Serializable description of one page component. Its name, id, HTML element and attribute text
 * are fixed at construction, while class name, type, tag data and cache time are set afterwards
 * through setters.
 */
package net.gartania.engine;

import java.io.Serializable;

public class ComponentData implements Serializable{
    private static final long serialVersionUID = 1L;
    private String name = null;
    private String id = null;
    private String htmlElement = null;
    private String attr = null;
    private String className = null;
    private String type; 
    private String tagData = null;
    /**
     * Stays 0 unless setCacheTime is called.
     */
    private int cacheTime=0;

    /**
     * className, type and tagData remain null until their setters are called.
     */
    public ComponentData(String name, String id, String htmlElement, String attr) {
        this.name = name;
        this.id = id;
        this.htmlElement = htmlElement;
        this.attr = attr;
    }

    public void setCacheTime(int cacheTime){
        this.cacheTime=cacheTime;
    }

    public int getCacheTime(){
        return this.cacheTime;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getHtmlElement() {
        return htmlElement;
    }

    public String getAttr() {
        return attr;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTagData(String tagData) {
        this.tagData = tagData;
    }

    public String getTagData() {
        return tagData;
    }    
}
