package torrotor.forum.net;

/**
 * Closes the dialog shown by signOut. It is posted through the task's context, the activity that
 * shows the dialog.
 */
class DismissDialogRunner implements Runnable {

    final LogoutWorker worker;

    DismissDialogRunner(LogoutWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.task.dialog.dismiss();
    }
}
