package net.garvolor.model;

import java.io.Serializable;

/**
 * Stand-in for the Y9 organisation platform's transfer object net.garvolor.model.Role (a node of
 * the role tree: type "role" for a role, other types for the folders above it), which cannot be
 * had. Serializable because it travels over Motan.
 */
public class Role implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String dn;
    private String type;
    private String parentID;

    public Role(String id, String name, String description, String dn, String type, String parentID) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.dn = dn;
        this.type = type;
        this.parentID = parentID;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDn() {
        return dn;
    }

    public String getType() {
        return type;
    }

    public String getParentID() {
        return parentID;
    }
}
