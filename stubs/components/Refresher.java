// Stand-in for an unidentified reporter (not served; by its shape androidx.activity's
// FullyDrawnReporter): once no reporter is pending, refresh reports, at most once.
package components;

public final class Refresher {
    public final Object lock = new Object();
    public final Runnable report;
    public int reporterCount;
    public boolean posted;
    public boolean reported;

    public Refresher(Runnable report) {
        this.report = report;
    }

    public static void refresh(Refresher refresher) {
        synchronized (refresher.lock) {
            refresher.posted = false;
            if (refresher.reporterCount == 0 && !refresher.reported) {
                refresher.report.run();
                refresher.reported = true;
            }
        }
    }
}
