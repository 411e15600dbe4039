/* Stand-in for Realm's change listener (see Realm.java): told after each commit. */
package io.realm;

public interface RealmChangeListener {
    void onChange();
}
