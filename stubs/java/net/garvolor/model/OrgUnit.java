package net.garvolor.model;

import java.io.Serializable;

/**
 * Stand-in for the Y9 organisation platform's transfer object net.garvolor.model.OrgUnit (a member
 * of the organisation: person, department, group or position), which cannot be had. Only the
 * members this application calls, plus the constructor the stand-in organisation service uses.
 * Serializable because it travels over Motan.
 */
public class OrgUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    public OrgUnit(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
