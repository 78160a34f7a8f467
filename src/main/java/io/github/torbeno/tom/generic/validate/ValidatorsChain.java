/*
 * Runs every added validator in the order it was added, using the same config and logger; an empty
 * chain passes, and the first validator that throws stops the rest.
 */
package io.github.torbeno.tom.generic.validate;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;

import java.util.ArrayList;
import java.util.List;

public class ValidatorsChain implements Validator {

    private final List<Validator> validators = new ArrayList<>();

    public void add(Validator validator) {
        validators.add(validator);
    }

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        for (var validator : validators) {
            validator.validate(config, logger);
        }
    }

}
