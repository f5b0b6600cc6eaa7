// Stand-in for the platform logging factory, written for this project: every log prints to standard output.
package kd.bos.logging;

import java.io.PrintStream;

/**
 * Hands out loggers that all print to standard output under the class's simple name, debug lines
 * included, with no level check, unlike the platform's loggers, which follow its logging
 * configuration.
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            public void info(String msg, Object... args) {
                print("INFO", msg, args);
            }

            public void debug(String msg, Object... args) {
                print("DEBUG", msg, args);
            }

            public void error(String msg, Object... args) {
                print("ERROR", msg, args);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            private void print(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                Throwable t = null;
                for (Object arg : args == null ? new Object[0] : args) {
                    int at = sb.indexOf("{}");
                    if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        t = (Throwable) arg;
                    }
                }
                PrintStream out = System.out;
                synchronized (out) {
                    out.println("[" + level + "] " + name + ": " + sb);
                    if (t != null) {
                        t.printStackTrace(out);
                    }
                }
            }
        };
    }
}
