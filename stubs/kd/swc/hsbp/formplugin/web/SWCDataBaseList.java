/*
 * Stand-in for the salary shared module's base data list plug-in: the base of the module's lists
 * and dialogs; here it adds nothing to the platform's list plug-in.
 */
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
