// Stand-in for Realm's io.realm package (in-memory, no persistence): marks the key field that
// copyToRealmOrUpdate/insertOrUpdate match on. Kept at run time, as the store reads it by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
