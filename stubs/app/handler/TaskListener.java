// Stand-in for the anti-malware library's task listener; no engine calls it here.
package app.handler;

public interface TaskListener {
}
