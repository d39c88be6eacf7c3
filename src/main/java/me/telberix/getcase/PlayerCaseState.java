/*
 * Case progress read from storage: no row, row not given, row given.
 */
package me.telberix.getcase;

public enum PlayerCaseState {
    WAITING,
    CAN_GET,
    GOT
}
