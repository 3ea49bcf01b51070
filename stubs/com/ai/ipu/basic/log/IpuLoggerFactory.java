package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身：厂商日志工厂，转交 slf4j
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override public void debug(String msg) {
                logger.debug(msg);
            }

            @Override public void error(String msg) {
                logger.error(msg);
            }

            @Override public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }
        };
    }
}
