// Stand-in for the platform logging interface, written for this project from its call sites.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void debug(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
