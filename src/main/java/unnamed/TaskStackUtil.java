/*
 * Both getters ask the ActivityManager for the front task and read one field of it; each call
 * makes a fresh query.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Looks at this app's front task. With no task known, the top is null and the count 0.
 */
public class TaskStackUtil {

    public static String getTopActivityName(Context context) {
        ActivityManager.RunningTaskInfo task = frontTask(context);
        // This is null both when there is no task and when the task has no top activity.
        return task == null || task.topActivity == null ? null : task.topActivity.getClassName();
    }

    public static int getActivityCount(Context context) {
        ActivityManager.RunningTaskInfo task = frontTask(context);
        return task == null ? 0 : task.numActivities;
    }

    private static ActivityManager.RunningTaskInfo frontTask(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns at most one; on recent Android versions this list covers
        // only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
    }
}
