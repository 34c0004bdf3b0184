/*
 * Adds a level threshold filter to the logger named FML, cast to log4j-core's Logger because the
 * API interface has no addFilter.
 */
package info.inpureprojects.core.Preloader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.ThresholdFilter;

/** Fixture: INpureCore's interceptor, which attaches a filter to FML's logger. */
public class FMLLogInterceptor {

    /**
     * With null results log4j uses NEUTRAL on match and DENY on mismatch, so FML events below INFO
     * are dropped.
     */
    public static void setup() {
        ((Logger) LogManager.getLogger("FML")).addFilter(ThresholdFilter.createFilter(Level.INFO, null, null));
    }
}
