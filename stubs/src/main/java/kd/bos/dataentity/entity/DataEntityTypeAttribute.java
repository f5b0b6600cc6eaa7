// Stand-in for the platform's ORM mapping annotation, written for this project: the physical table a plain class maps
// to; its bean properties map to the columns "f" + lower-case property name.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
    String tableName();
}
