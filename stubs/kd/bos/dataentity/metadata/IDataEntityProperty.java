/*
 * Stand-in for the platform's property contract: here only the property's name is asked for.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
