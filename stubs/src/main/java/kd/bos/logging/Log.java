// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    boolean isInfoEnabled();

    void debug(String message);
}
