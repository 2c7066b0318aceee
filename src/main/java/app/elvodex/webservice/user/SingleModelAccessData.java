/*
 * Pairs one role with the data of the model it applies to.
 */
package app.elvodex.webservice.user;

import app.elvodex.webservice.model.ModelData;

public record SingleModelAccessData(User.MODEL_ROLE role, ModelData modelData) {
}
