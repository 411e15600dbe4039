/* Stand-in for Realm's query results (see Realm.java): the stored objects of one class, in order. */
package io.realm;

import java.util.ArrayList;

/**
 * A fixed snapshot taken when the query ran, unlike Realm's results, which update after commits.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
}
