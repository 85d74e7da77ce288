package com.sytezo.core;

/**
 * 宿主应用的任务策略
 */
public interface TaskStrategy {
}
