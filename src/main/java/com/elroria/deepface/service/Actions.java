/*
 * Action names that EndlessService compares with the intent action.
 */
package com.elroria.deepface.service;

public enum Actions {
    START,
    STOP
}
