/*
 * Stand-in for the platform's client proxy: actions sent to the user's browser.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
