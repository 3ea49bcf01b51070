/*
 * Registers a Quartz job class under a name, with a cron trigger, on the default scheduler. Jobs
 * and triggers go into fixed groups from PushMgmtConstant.
 */
package com.ai.ipu.push.mgmt.job;

import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 定时任务调度
 */
public class CronJobScheduler {

    /**
     * cron uses Quartz syntax, which has a seconds field: for example "0/1 * * * * ?" fires every
     * second. The name must be unique within the group, because Quartz rejects a job whose key
     * already exists.
     */
    public static void schedule(String name, Class<? extends Job> jobClass, String cron) throws Exception {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
        scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(name, PushMgmtConstant.QUARTZ_JOB_GROUP).build(),
                TriggerBuilder.newTrigger().withIdentity(name, PushMgmtConstant.QUARTZ_TRIGGER_GROUP)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
    }
}
