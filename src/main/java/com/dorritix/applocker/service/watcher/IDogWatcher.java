package com.dorritix.applocker.service.watcher;

public interface IDogWatcher {
    void startWatch(long timeMilis);

    void stopWatch();

    void onUpdate();

    void onDestroy();

    boolean isActivated();
}
