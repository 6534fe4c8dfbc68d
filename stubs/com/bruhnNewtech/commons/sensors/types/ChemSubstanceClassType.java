/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.sensors.types;

/**
 * Classes of chemical warfare agents: nerve, blister, unknown.
 */
public enum ChemSubstanceClassType
{
    NERV, BLIS, UNK
}
