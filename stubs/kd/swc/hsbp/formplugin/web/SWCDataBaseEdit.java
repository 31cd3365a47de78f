/*
 * Stand-in for the salary shared module's base data edit plug-in: the base of the module's edit
 * forms; here it adds nothing to the platform's form plug-in.
 */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCDataBaseEdit extends AbstractFormPlugin {
}
