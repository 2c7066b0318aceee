/*
 * Exposes a model identifier as a boxed Long, which may be null.
 */
package app.elvodex.webservice.helpers;

public interface ModelProvider {
    Long getModelId();
}
