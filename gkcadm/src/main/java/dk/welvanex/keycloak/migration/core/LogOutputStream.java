/*
 * Bytes written to the stream collect in a buffer until a newline arrives; then the buffered text
 * goes to the log with the MIGRATION marker and the buffer is cleared.
 */
package dk.welvanex.keycloak.migration.core;

import dk.welvanex.keycloak.admin.Markers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs each line written to it at INFO; empty lines are not logged.
 */
public class LogOutputStream extends OutputStream {

    private static final Logger LOG = LogManager.getLogger(LogOutputStream.class);

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public void write(int b) {
        if (b == '\n') {
            if (line.size() > 0) {
                LOG.info(Markers.MIGRATION, line.toString());
            }
            line.reset();
        } else if (b != '\r') {
            line.write(b);
        }
    }
}
