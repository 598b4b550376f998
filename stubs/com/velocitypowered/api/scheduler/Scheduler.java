/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/** Задачи плагинов по таймеру. */
public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
