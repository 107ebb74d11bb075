// Part of the host stand-in (a Paper server): the console's log, "[HH:mm:ss LEVEL] [Name] message" on standard output.
package com.brinevia.stubs.host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;

/** Prints the host's and each plug-in's log lines, and hands them to whoever listens (tests). */
final class HostLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    void listen(Consumer<String> listener) {
        listeners.add(listener);
    }

    /** One line, colour codes dropped. */
    void print(Level level, String source, String message) {
        String name = level == Level.WARNING ? "WARN" : level == Level.SEVERE ? "ERROR" : level.getName();
        String line = "[" + LocalTime.now().format(TIME) + " " + name + "] "
            + (source == null ? "" : "[" + source + "] ") + ChatColor.stripColor(String.valueOf(message));
        System.out.println(line);
        for (Consumer<String> l : listeners) l.accept(line);
    }

    void info(String message) {
        print(Level.INFO, null, message);
    }

    void warn(String message) {
        print(Level.WARNING, null, message);
    }

    void error(String message, Throwable e) {
        print(Level.SEVERE, null, message);
        if (e != null) print(Level.SEVERE, null, trace(e));
    }

    /** A logger for one plug-in: its lines carry its name. */
    Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String message = r.getMessage();
                if (r.getParameters() != null && r.getParameters().length > 0) {
                    // Parameters always go through MessageFormat here, whereas java.util.logging's
                    // Formatter.formatMessage does so only when the message holds {0} to {3};
                    // because MessageFormat treats single quotes as quoting, a message with
                    // parameters loses its apostrophes here.
                    message = java.text.MessageFormat.format(message, r.getParameters());
                }
                print(r.getLevel(), name, message);
                if (r.getThrown() != null) print(r.getLevel(), name, trace(r.getThrown()));
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    private static String trace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString().stripTrailing();
    }
}
