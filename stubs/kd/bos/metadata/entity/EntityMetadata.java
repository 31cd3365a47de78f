/*
 * Stand-in for the platform's entity metadata: the form that controls built at run time belong to.
 */
package kd.bos.metadata.entity;

public class EntityMetadata {
}
