package com.ai.ipu.zk.listener;

/**
 * 替身：厂商 zk 事件监听基类
 */
public abstract class AbstractEventWatcher<T> {

    public abstract void addListener(T event);

    public abstract void removeListener(T event);

    public abstract void changeListener(T event);
}
