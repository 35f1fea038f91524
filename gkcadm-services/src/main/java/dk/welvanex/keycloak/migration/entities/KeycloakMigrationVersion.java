/*
 * Maps the GKCADM_MIGRATION_VERSION table to a JPA entity keyed by an ID column. The named query
 * getAllMigrations selects every row.
 */
package dk.welvanex.keycloak.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "GKCADM_MIGRATION_VERSION")
@NamedQuery(name = "getAllMigrations", query = "select m from KeycloakMigrationVersion m")
public class KeycloakMigrationVersion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;
}
