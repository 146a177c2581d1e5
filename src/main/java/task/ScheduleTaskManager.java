/*
 * Holds the timed tasks to start and schedules each one on the handler; the only task added is a
 * device-id poll with no delay and a 15000 ms retry interval.
 */
package task;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import util.OutlineUtils;

public final class ScheduleTaskManager {
  public List tasks;





  public ScheduleTaskManager(Handler handler, Context context) {
    this.tasks = new ArrayList(3);
    tasks.add(new DeviceIdTask(handler,0L,15000L));
  }

  public static ScheduleTaskManager create(Handler handler, Context context) {
    return new ScheduleTaskManager(handler, context);
  }

  public void executeAll() {
    OutlineUtils.log("[ScheduleTaskManager] execute, task size="+tasks.size());
    for (TimedTask task : (List<TimedTask>) tasks) {
      // Any Throwable from scheduling one task is discarded, so the remaining tasks are still
      // scheduled.
      try {
        task.schedule();
      } catch (Throwable th) {
      }
    }
  }

}
