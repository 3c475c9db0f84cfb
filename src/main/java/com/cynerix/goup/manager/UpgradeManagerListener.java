package com.cynerix.goup.manager;

/**
 * Progress of a firmware upgrade, in percent, and its outcome.
 */
public interface UpgradeManagerListener {
    void onUpdateProgress(int progress);
    void onFinish(boolean success);
}
