/*
 * Holds a single JWT string, with Lombok accessors and chained setters.
 */
package io.github.torbeno.tom.yandextracker.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class YandexTrackerJwt implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jwt;

}
