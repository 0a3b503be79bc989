// Stand-in for the anti-malware library's result notifier: no host listens here, so getInstance gives null.
package service;

public abstract class ResultNotifier {
    public static ResultNotifier getInstance() {
        return null;
    }

    public abstract void notifyResult(boolean all, String packageName);
}
