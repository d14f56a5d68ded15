/*
 * Runs the sign-out callback held by the worker's task, posted to the UI thread.
 */
package torrotor.forum.net;

class SignOutCallbackRunner implements Runnable {

    final LogoutWorker worker;

    SignOutCallbackRunner(LogoutWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.task.callback.run();
    }
}
