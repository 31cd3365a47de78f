/*
 * Stand-in for the salary shared module's list plug-in of records kept by admin org: here it adds
 * nothing to the module's base list plug-in.
 */
package kd.swc.hsbp.formplugin.web;

public class SWCAdminOrgPermList extends SWCDataBaseList {
}
