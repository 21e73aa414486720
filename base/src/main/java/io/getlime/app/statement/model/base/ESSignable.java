/*
 * Marks fields to include in the canonical signature string.
 */
package io.getlime.app.statement.model.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ESSignable {
}
