/*
 * Stand-in for the platform's form plug-in contract: the plug-ins a form's metadata names.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
