/*
 * Fieldless class; Gson ignores every key when mapping a JSON object onto it.
 */
package com.renlalin.vpnsdk.rest.model;

public class EmptyRecord {
}
