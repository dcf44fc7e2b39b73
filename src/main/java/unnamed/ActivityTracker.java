/*
 * Mirrors created and destroyed activities into the shared stack's list, newest first and capped
 * at 100, and counts started activities to flip the stack's foreground flag. The list must be
 * assigned before these callbacks run, because they use it without a null check.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public int startCount;
    public boolean changingConfigurations;
    public final ActivityStack stack;

    public ActivityTracker(ActivityStack activityStack) {
        this.stack = activityStack;
        this.startCount = 0;
        this.changingConfigurations = false;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.stack.activities.addFirst(activity);
        // Once a 101st activity is added, the oldest entry is dropped from the tail.
        if (this.stack.activities.size() > 100) {
            this.stack.activities.removeLast();
        }
    }

    public void onActivityStarted(Activity activity) {
        this.startCount++;
        // Only the change from zero to one started activity counts, and a start that follows a
        // configuration-change stop does not report foreground again.
        if (this.startCount == 1 && !this.changingConfigurations) {
            ActivityStack.setForeground(this.stack, true);
        }
    }

    public void onActivityStopped(Activity activity) {
        // The flag is kept until the next stop, so the start of the recreated activity also skips
        // the foreground change.
        this.changingConfigurations = activity.isChangingConfigurations();
        this.startCount--;
        if (this.startCount == 0 && !this.changingConfigurations) {
            ActivityStack.setForeground(this.stack, false);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        this.stack.activities.remove(activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }
}
