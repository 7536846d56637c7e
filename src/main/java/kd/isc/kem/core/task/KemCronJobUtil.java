/*
 * Turns a period unit and count into a Quartz cron expression, and computes the next fire time
 * after now from such a unit or from any expression string; parse errors come back as KemException
 * with a localized message.
 */
package kd.isc.kem.core.task;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

import org.quartz.CronExpression;

/**
 * 触发任务执行类的scheduler脚本任务工具类
 */
public class KemCronJobUtil {

    /**
     * 根据指定的周期类型，返回周期表达式
     *
     * @param cronDateType 周期类型
     * @param value        周期数
     * @return
     */
    public static String getCronExpression(KemCronDateType cronDateType, int value) {
        // Quartz fields are seconds, minutes, hours, day of month, month, day of week, where "a/b"
        // means start at a, then every b. Min with 15 gives "0 0/15 * * * ?", firing at minutes 0,
        // 15, 30 and 45; Day with 2 gives "0 0 0 1/2 * ?", midnight on days 1, 3, 5 of the month.
        switch (cronDateType) {
            case Sec:
                if (value == 1) return "0/1 * * * * ?";
                else return "0/" + value + " * * * * ?";
            case Min:
                return "0 0/" + value + " * * * ?";
            case Hour:
                return "0 0 0/" + value + " * * ?";
            case Day:
                return "0 0 0 1/" + value + " * ?";
            default:
                return "";
        }
    }

    /**
     * 根据周期表达式获取cron下次执行时间
     *
     * @param schedule
     * @return
     */
    public static Date getNextScheduleTime(String schedule) {
        try {
            CronExpression cronExe = new CronExpression(schedule);
            // The next valid time is computed strictly after the current instant.
            return cronExe.getNextValidTimeAfter(new Date(System.currentTimeMillis()));
        } catch (Exception ex) {
            // Any exception from parsing or evaluation is wrapped, with the expression and the
            // cause message placed in the localized text.
            String msg = ResManager.loadKDString("Cron表达式 %1$s 非法，错误原因：%2$s。", "CronExpress_1", "isc-kem-core", schedule, ex.getMessage());
            throw new KemException(KemCommonError.CommonError, msg);
        }
    }


    /**
     * 根据指定的周期类型和周期数，返回cron下次执行时间
     *
     * @param cronDateType 周期类型
     * @param value        周期数
     * @return
     */
    public static Date getNextScheduleTime(KemCronDateType cronDateType, int value) {
        String express = getCronExpression(cronDateType, value);
        return getNextScheduleTime(express);
    }


}
