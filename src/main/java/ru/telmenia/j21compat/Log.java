/*
 * Sends the mod's info, warning and error messages, errors with their throwable, to one log4j
 * logger named FM-J21Compat.
 */
package ru.telmenia.j21compat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Log {
    private static final Logger LOGGER = LogManager.getLogger("FM-J21Compat");

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
