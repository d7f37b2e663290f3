/*
 * Runnable base class whose public payload field lets callers hand data to run.
 */
package com.calmeto.main.util2;

/**
 *
 *  通用的工作任务Runnable封闭类。
 */
public abstract class TaskRunnable implements Runnable
{
    public Object payload = null;
}
