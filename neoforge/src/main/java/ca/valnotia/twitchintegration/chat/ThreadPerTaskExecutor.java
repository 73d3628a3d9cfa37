/*
 * Runs each submitted task on its own newly started thread.
 */
package ca.valnotia.twitchintegration.chat;

import java.util.concurrent.Executor;

public class ThreadPerTaskExecutor implements Executor {
    @Override
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
