package config;

/** Switches the printer code's debug logging. */
public final class LogConfig {
    public static final boolean DEBUG = false;
}
