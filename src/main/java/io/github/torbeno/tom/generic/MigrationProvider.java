/*
 * Contract for a migration run: validate checks parameters and may throw, migrate does the work,
 * and the before and after hooks do nothing by default.
 */
package io.github.torbeno.tom.generic;

public interface MigrationProvider {

    void validate() throws Exception;

    default void beforeMigration() { }

    void migrate();

    default void afterMigration() { }

}
