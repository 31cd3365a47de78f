/*
 * Stand-in for the platform's confirm answers.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
