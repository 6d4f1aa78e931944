/*
 * Marker interface for objects handed to a view as its listener; it has no members.
 */
package com.melrotec.menglong.energy;

interface Tagged {
}
