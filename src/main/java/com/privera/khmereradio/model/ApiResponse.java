/*
 * Empty base type that CountryResponse and PodcastResponse extend; it adds no fields.
 */
package com.privera.khmereradio.model;

public class ApiResponse {
}
