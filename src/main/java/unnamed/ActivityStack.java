/*
 * Keeps one shared list of live activities, newest first, and a foreground flag. Another class
 * fills both in, and finishAll closes every listed activity and then empties the list.
 */
package unnamed;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;

public class ActivityStack {
    public static final ActivityStack INSTANCE = new ActivityStack();
    public LinkedList<Activity> activities = null;
    public boolean foreground = false;

    public static boolean setForeground(ActivityStack stack, boolean foreground) {
        stack.foreground = foreground;
        return foreground;
    }

    public void finishAll() {
        // Does nothing while the list has never been assigned.
        if (this.activities != null) {
            Iterator it = this.activities.iterator();
            while (it.hasNext()) {
                ((Activity) it.next()).finish();
            }
            this.activities.clear();
        }
    }
}
