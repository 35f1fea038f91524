/*
 * Maps the GKCADM_REALM_HISTORY table to a JPA entity keyed by an ID that the code must set
 * itself.
 */
package dk.welvanex.keycloak.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "GKCADM_REALM_HISTORY")
public class RealmHistory {

    @Id
    @Column(name = "ID")
    private Integer id;
}
