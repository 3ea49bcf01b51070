package com.ai.ipu.basic.log;

/**
 * 替身：厂商日志接口（ipu-basic 无法获取），只含被调用的方法
 */
public interface ILogger {
    void debug(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
