package net.garvolor.model;

/**
 * Stand-in for the Y9 organisation platform's transfer object net.garvolor.model.Person, which
 * cannot be had. A person is an organisation unit of one tenant; the platform's sign-in keeps the
 * signed-in person in the session attribute "loginPerson".
 */
public class Person extends OrgUnit {
    private static final long serialVersionUID = 1L;

    private String tenantID;

    public Person(String id, String tenantID) {
        super(id);
        this.tenantID = tenantID;
    }

    public String getTenantID() {
        return tenantID;
    }
}
