/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

/**
 * A person with an optional role (artist "Performer", actor "Hero"...).
 */
public class PersonWithRole extends Person {

    private final String role;

    public PersonWithRole(String name) {
        this(name, null);
    }

    public PersonWithRole(String name, String role) {
        super(name);
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
