/*
 * Lets a type produce its data view through one no-argument asData method.
 */
package app.elvodex.webservice.helpers;

public interface DataTransformer<T> {
    T asData();
}
