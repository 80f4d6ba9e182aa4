/*
 * Carries one query tool definition as plain fields, with a getter and setter for each, stored
 * exactly as given.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * 发布工具定义: one row of PublishToolkitDefine, a query tool belonging to the site siteId.
 */
public class ToolkitDefineBean implements Serializable {
    private int id;
    private String toolKitName;
    /**
     * Links the tool to a site only by id; nothing here checks that such a site exists.
     */
    private int siteId;
    private String queryURL;
    /**
     * Stored verbatim alongside queryURL; nothing here parses it or combines the two.
     */
    private String condition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToolKitName() {
        return toolKitName;
    }

    public void setToolKitName(String toolKitName) {
        this.toolKitName = toolKitName;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getQueryURL() {
        return queryURL;
    }

    public void setQueryURL(String queryURL) {
        this.queryURL = queryURL;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
