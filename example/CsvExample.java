package com.talsatra.ads.log.example;

import com.talsatra.ads.log.HasCsvFields;
import com.talsatra.ads.log.Log4jConfigurator;
import com.talsatra.ads.log.LoggingUncaughtExceptionHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The library's start: configures log4j from the properties file named by the first argument,
 * logs a few CSV rows and an uncaught exception, then prints the CSV file that was written.
 */
public class CsvExample {

    /** A small row type that names its own CSV fields. */
    static class Trade implements HasCsvFields {
        private final String name;
        private final int amount;

        Trade(String name, int amount) {
            this.name = name;
            this.amount = amount;
        }

        @Override
        public List<?> getCsvFields() {
            return Arrays.asList("trade", name, amount);
        }
    }

    public static void main(String[] args) throws Exception {
        // The folder does not exist yet: the appender creates it.
        Path logDir = Files.createTempDirectory("csv-example").resolve("logs");
        Properties baseProps = new Properties();
        baseProps.setProperty("logDir", logDir.toString());
        Log4jConfigurator.configureAndWatch(baseProps, new File(args[0]), 1000);

        Logger logger = Logger.getLogger("example");
        logger.info(new Object[] {"array", "first row", 1});
        logger.info(Arrays.asList("list", "second, with a comma", 2));
        logger.info(new Trade("=SUM(A1:A2)", 3));

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        }, "worker");
        worker.setUncaughtExceptionHandler(LoggingUncaughtExceptionHandler.to(logger));
        worker.start();
        worker.join();

        for (String line : Files.readAllLines(logDir.resolve("events.csv"))) {
            System.out.println(line);
        }
    }
}
