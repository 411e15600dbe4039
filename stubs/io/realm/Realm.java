/*
 * Stand-in for the Realm database: no served Realm runs on a plain JVM or has this API, so this
 * keeps the app's objects in memory, shared by every Realm of the app, with only the members that
 * the app calls. Every change listener is told after each commit.
 */
package io.realm;

import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Realm {

    private static final List<RealmObject> objects = new ArrayList<>();
    private static final List<RealmChangeListener> listeners = new ArrayList<>();

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * No lock is taken, and commitTransaction needs no open transaction here, unlike Realm, which
     * throws IllegalStateException on a commit outside one.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        for (RealmChangeListener listener : new ArrayList<>(listeners)) {
            listener.onChange();
        }
    }

    /** Stores a copy of the object, without its @Ignore fields, and returns the copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        try {
            @SuppressWarnings("unchecked")
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> type = object.getClass(); type != RealmObject.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        field.set(copy, field.get(object));
                    }
                }
            }
            // @PrimaryKey is not checked, so a copy with a key already stored is kept as a second
            // object, where Realm throws.
            objects.add(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> type) {
        RealmResults<E> results = new RealmResults<>();
        for (RealmObject object : objects) {
            if (object.getClass() == type) {
                results.add(type.cast(object));
            }
        }
        return results;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(allObjects(type));
    }

    public void addChangeListener(RealmChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener listener) {
        listeners.remove(listener);
    }

    public void close() {
    }

    static void remove(RealmObject object) {
        objects.remove(object);
    }
}
