/*
 * Stand-in for the platform's form plug-in contract: the plug-ins a form's metadata names.
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);
}
