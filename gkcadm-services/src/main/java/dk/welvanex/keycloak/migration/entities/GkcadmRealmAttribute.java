/*
 * Maps the GKCADM_REALM_ATTRIBUTE table to a JPA entity whose only column is an ID key; no
 * generation strategy is declared, so the ID must be set before persisting.
 */
package dk.welvanex.keycloak.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "GKCADM_REALM_ATTRIBUTE")
public class GkcadmRealmAttribute {

    @Id
    @Column(name = "ID")
    private Integer id;
}
