package io.github.torbeno.tom.generic.validate;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;

/**
 * Интерфейс валидаторов конфигурационных значений.
 * В качестве параметров метод принимает целиковый конфиг миграции.
 */
public interface Validator {

    void validate(MigrationConfig config, MigrationLogger logger) throws Exception;

}
