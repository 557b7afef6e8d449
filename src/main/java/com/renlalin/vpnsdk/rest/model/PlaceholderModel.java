/*
 * Fieldless model; Gson ignores every key when filling it from JSON.
 */
package com.renlalin.vpnsdk.rest.model;

public class PlaceholderModel {
}
