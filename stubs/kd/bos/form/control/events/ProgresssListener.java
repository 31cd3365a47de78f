/*
 * Stand-in for the platform's progress bar listener.
 */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent progressEvent);
}
