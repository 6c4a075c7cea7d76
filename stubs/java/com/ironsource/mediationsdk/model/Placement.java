package com.ironsource.mediationsdk.model;

/** Stand-in for ironSource's reward placement (the SDK is not served here). */
public class Placement {
    private final String name;

    public Placement(String name) { this.name = name; }

    public String getPlacementName() { return name; }
}
