/*
 * Lets the service start, stop, run once, release and query a foreground-app watcher.
 */
package com.dorritix.applocker.service.watcher;

public interface IDogWatcher {
    void startWatch(long timeMillis);

    void stopWatch();

    void onUpdate();

    void onDestroy();

    boolean isActivated();
}
