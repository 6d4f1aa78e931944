/*
 * Marker interface for the settings input handlers; it has no members.
 */
package com.melrotec.menglong.energy;

interface SettingsInput {
}
