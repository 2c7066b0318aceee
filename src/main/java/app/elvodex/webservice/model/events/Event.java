/*
 * Spring application event for one change to an entity of type T in a model, carrying the old and
 * new versions, the acting principal and the entity class. The kind of change comes from which
 * versions are null: only a new version means created, only an old one means deleted, and an old
 * version equal to the new one means a metadata update. The static factories build each case.
 * getResolvableType exposes the entity class as the generic argument, so listeners can subscribe
 * to, for example, only Event<Area>.
 */
package app.elvodex.webservice.model.events;

import app.elvodex.webservice.model.Model;

import java.security.Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

public class Event<T> extends ApplicationEvent implements ResolvableTypeProvider {

    private static final Logger log = LogManager.getLogger(Event.class);

    private final T old;
    private final T updated;

    private final Principal principal;

    private final Model model;

    private final Class<?> parameterClass;

    public Event(Object source, T old, T updated, Principal principal, Class<?> parameterClass, Model model) {
        super(source);
        this.old = old;
        this.updated = updated;
        this.principal = principal;
        this.parameterClass = parameterClass;
        this.model = model;
    }

    public T getOldVersion() {
        return old;
    }

    public T getNewVersion() {
        return updated;
    }

    @Override
    public ResolvableType getResolvableType() {
        return ResolvableType.forClassWithGenerics(getClass(), parameterClass);
    }

    /**
     * Events switches on this simple class name, such as Area or SubArea.
     */
    public String getParameterClass() {
        return this.parameterClass.getSimpleName();
    }

    /**
     * The order of checks matters because a metadata update also satisfies isUpdate. With both
     * versions null, no check matches and UPDATED is returned.
     */
    public EVENT_TYPE getType() {
        if (isCreate()) return EVENT_TYPE.CREATED;
        if (isDelete()) return EVENT_TYPE.DELETED;
        if (isMetadataUpdate()) return EVENT_TYPE.METADATA_UPDATE;
        return EVENT_TYPE.UPDATED;
    }

    public T affectedEntity() {
        // Metadata updates also count as updates here and return the new version; only deletions
        // return the old version.
        return isCreate() || isUpdate() ? this.getNewVersion() : this.getOldVersion();
    }

    public boolean isCreate() {
        return old == null && updated != null;
    }

    public boolean isUpdate() {
        return old != null && updated != null;
    }

    public boolean isMetadataUpdate() {
        return old != null && old.equals(updated);
    }

    public boolean isDelete() {
        return old != null && updated == null;
    }

    public static <M> Event<M> created(Object source, M created, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, null, created, principal, parameterClass, model);
    }

    public static <M> Event<M> updated(Object source, M old, M updated, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, old, updated, principal, parameterClass, model);
    }

    /**
     * Passing one object as both versions makes old.equals(updated) true, so isMetadataUpdate
     * holds and Events does a light reload.
     */
    public static <M> Event<M> lightUpdated(Object source, M updated, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, updated, updated, principal, parameterClass, model);
    }

    public static <M> Event<M> deleted(Object source, M old, Principal principal, Class<?> parameterClass, Model model) {
        return new Event<>(source, old, null, principal, parameterClass, model);
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Model getModel() {
        return model;
    }

    public enum EVENT_TYPE {
        CREATED, DELETED, UPDATED, METADATA_UPDATE
    }

}
