package com.bruhnNewtech.sensorserver.filter.sensors;

/**
 * Type of agent a chemical detector reports on a channel: G (nerve agents), H (blister agents)
 * or UNK (not known).
 */
public enum ChemTypeOfAgent
{
    UNK, G, H
}
