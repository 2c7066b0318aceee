/*
 * Stores and removes JPA entities through whichever Spring Data repository the application context
 * holds for an entity class. handleEntity is the single lookup point for create, update and
 * delete: it finds the repository, casts it to a JpaRepository with Long ids and applies the given
 * operation, throwing IllegalArgumentException when no repository exists. The safe variants first
 * ask ModelChecker whether all given providers share one model and return an empty Optional
 * without writing anything when they do not.
 */
package app.elvodex.webservice;

import app.elvodex.webservice.helpers.ModelChecker;
import app.elvodex.webservice.helpers.ModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.support.Repositories;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class EntityService {

    /**
     * Built once from the web application context; every lookup by entity class goes through it.
     */
    private final Repositories repositories;

    public EntityService(WebApplicationContext webApplicationContext) {
        repositories = new Repositories(webApplicationContext);
    }

    public <T> Optional<T> safeCreate(Class<T> tClass, T entity, ModelProvider... modelProviders) {
        if (!ModelChecker.inSameModel(modelProviders)) {
            return Optional.empty();
        }

        return Optional.of(create(tClass, entity));
    }

    public <T> Optional<T> safeUpdate(Class<T> tClass, T entity, T oldEntity, ModelProvider... modelProviders) {
        if (!ModelChecker.inSameModel(modelProviders)) {
            return Optional.empty();
        }

        return Optional.of(update(tClass, entity));
    }

    public <T> Optional<T> safeDelete(Class<T> tClass, T entity, ModelProvider... modelProviders) {
        return safeDelete(tClass, entity, null, modelProviders);
    }

    /**
     * The side effect runs only after the delete has gone through and only when the model check
     * passes; a null side effect is skipped, which is how the shorter overload calls this one.
     */
    public <T> Optional<T> safeDelete(Class<T> tClass, T entity, Runnable sideEffect, ModelProvider... modelProviders) {
        if (!ModelChecker.inSameModel(modelProviders)) {
            return Optional.empty();
        }
        var delete = delete(tClass, entity);
        if (sideEffect != null) {
            sideEffect.run();
        }
        return Optional.of(delete);
    }

    public <T> T create(Class<T> tClass, T entity) {
        return handleEntity(tClass, repository -> repository.save(entity));
    }

    public <T> T update(Class<T> tClass, T updatedEntity) {
        return handleEntity(tClass, repository -> repository.save(updatedEntity));
    }

    /**
     * Saves only the second element of each pair, with one save call per pair, and returns the
     * saved instances in input order; an empty iterable yields an empty list.
     */
    public <T> Iterable<T> updateAll(Class<T> tClass, Iterable<Pair<T, T>> updatedEntities) {
        return repositories
                .getRepositoryFor(tClass)
                .map(repository -> {
                    var rep = (CrudRepository<T, Long>) repository;
                    var updatedEntitiesReturn = new ArrayList<T>();
                    updatedEntities
                            .forEach(ttPair -> updatedEntitiesReturn.add(rep.save(ttPair.getSecond())));
                    return updatedEntitiesReturn;
                })
                .orElseThrow(() -> new IllegalArgumentException("Could not get repository for class: " + tClass));
    }

    /**
     * Repository delete returns nothing, so the passed entity itself is returned, which keeps the
     * same shape as create and update.
     */
    public <T> T delete(Class<T> tClass, T entity) {
        handleEntity(tClass, repository -> {
            repository.delete(entity);
            return entity;
        });
        return entity;
    }

    private <T> T handleEntity(Class<T> tClass, Function<JpaRepository<T, Long>, T> consumer) {
        return repositories
                .getRepositoryFor(tClass)
                .map(repository -> consumer.apply((JpaRepository<T, Long>) repository))
                .orElseThrow(() -> new IllegalArgumentException("Could not get repository for class: " + tClass));
    }
}
