/*
 * Opens a named resource as a buffered stream and leaves the lookup to implementations.
 */
package app.game;

import java.io.BufferedInputStream;
import java.io.IOException;

public interface ResourceOpener {
    BufferedInputStream open(String resourceName) throws IOException;
}
