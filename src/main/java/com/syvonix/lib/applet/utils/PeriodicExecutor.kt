/*
 * Runs a callback at a fixed rate on a scheduled executor, optionally moving each call onto the
 * main thread through MainThreadUtil's handler. Each schedule gets a fresh counter, and its task
 * increments the counter before every run, so the callback receives 1, 2, 3 and so on.
 * RepeatCountTask also shuts the executor down once the count reaches repeatCount, then fires the
 * completion callback. The executor is returned to the caller and passed to every callback, so
 * either side can end the schedule by shutting it down.
 */
package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal object PeriodicExecutor {
    /**
     * 创建重复执行的任务
     *
     * @param command             任务对象 Long 是当前次数，ScheduledExecutorService 可以用于取消任务
     * @param completion          任务执行完成的回调
     * @param repeatCount         重复执行次数
     * @param initialDelay        延迟执行
     * @param period              任务执行间隔
     * @param unit                时间单位
     * @param onMainThread        是否在主线程中执行
     * @param executor            任务线程
     *
     * @return 任务线程
     */
    fun scheduleWithCompletion(
        command: (Long, ScheduledExecutorService) -> Unit,
        completion: (() -> Unit)?,
        repeatCount: Long,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        onMainThread: Boolean = false,
        executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    ): ScheduledExecutorService {
        val counter = AtomicLong(0)
        // The task calls shutdown on this same executor, so passing a shared executor ends it for
        // its other users as well.
        executor.scheduleAtFixedRate(RepeatCountTask(counter, onMainThread, command, executor, repeatCount, completion), initialDelay, period, unit)
        return executor
    }

    /**
     * 创建重复执行的任务
     *
     * @param command             任务对象 Long 是当前次数，ScheduledExecutorService 可以用于取消任务
     * @param initialDelay        延迟执行
     * @param period              任务执行间隔
     * @param unit                时间单位
     * @param onMainThread        是否在主线程中执行
     * @param executor            任务线程
     *
     * @return 任务线程
     */
    fun schedulePeriodic(
        command: (Long, ScheduledExecutorService) -> Unit,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        onMainThread: Boolean = false,
        executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    ): ScheduledExecutorService {
        val counter = AtomicLong(0)
        executor.scheduleAtFixedRate(RepeatTask(counter, onMainThread, command, executor), initialDelay, period, unit)
        return executor
    }

    private class RepeatTask(
        private val counter: AtomicLong,
        private val onMainThread: Boolean,
        private val command: (Long, ScheduledExecutorService) -> Unit,
        private val executor: ScheduledExecutorService
    ) : Runnable {

        override fun run() {
            counter.incrementAndGet()
            if (onMainThread) {
                // Only the call is posted. counter.get() is read when the posted block runs on the
                // main thread, after the increment above.
                MainThreadUtil.getMainHandler().post { command(counter.get(), executor) }
            } else {
                command(counter.get(), executor)
            }
        }

    }

    // 增加 completion 回调，用于需要重复一定次数后，需要进行其他操作
    private class RepeatCountTask(
        private val counter: AtomicLong,
        private val onMainThread: Boolean,
        private val command: (Long, ScheduledExecutorService) -> Unit,
        private val executor: ScheduledExecutorService,
        private val repeatCount: Long,
        private val completion: (() -> Unit)?
    ) : Runnable {

        override fun run() {
            counter.incrementAndGet()
            if (onMainThread) {
                MainThreadUtil.getMainHandler().post { command(counter.get(), executor) }
            } else {
                command(counter.get(), executor)
            }
            // This check runs after the command. With repeatCount 3 and the default executor, the
            // calls receive 1, 2 and 3 and the third run shuts down; a repeatCount of 1 or less
            // allows exactly one call.
            if (counter.get() >= repeatCount) {
                executor.shutdown()
                completion?.let {
                    if (onMainThread) {
                        // Posted to the same handler after the command's post, so on the main
                        // thread the completion runs after the last command.
                        MainThreadUtil.getMainHandler().post(CompletionTask(completion))
                    } else {
                        completion()
                    }
                }
            }
        }

        private class CompletionTask(
            private val completion: () -> Unit
        ) : Runnable {
            override fun run() {
                completion()
            }
        }
    }
}
