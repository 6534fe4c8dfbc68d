/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.sensors.types;

/**
 * Chemical agents a detector names, each with its class: G (G-series nerve agents in general),
 * GA (tabun), H (mustard) and UNK (not known).
 */
public enum ChemSubstanceType
{
    G( ChemSubstanceClassType.NERV ),
    GA( ChemSubstanceClassType.NERV ),
    H( ChemSubstanceClassType.BLIS ),
    UNK( ChemSubstanceClassType.UNK );

    private final ChemSubstanceClassType type;

    ChemSubstanceType( ChemSubstanceClassType type )
    {
        this.type = type;
    }

    /**
     * @return the class of the agent
     */
    public ChemSubstanceClassType getType()
    {
        return type;
    }
}
