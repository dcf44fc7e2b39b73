/*
 * Timer task that calls runSync on its given service each time the Timer runs it.
 */
package unnamed;

import java.util.TimerTask;

public class ServiceTimerTask extends TimerTask {

    public final SyncService service;

    public ServiceTimerTask(SyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.runSync();
    }

}
