package com.example.teammanagement.nav;

/** A regional navigation graph together with the metadata that ties it to the region it was built from. */
public record PersistentRegionalNavGraph(NavGraphMetadata metadata, RegionalNavGraph graph) {
    public PersistentRegionalNavGraph {
        if (metadata == null) throw new IllegalArgumentException("Graph metadata is required");
        if (graph == null) throw new IllegalArgumentException("Graph is required");
    }
}
