/*
 * Holds a shared Log4j marker for tagging migration log entries.
 */
package dk.welvanex.keycloak.admin;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class Markers {
    public static final Marker MIGRATION = MarkerManager.getMarker("MIGRATION");
}
