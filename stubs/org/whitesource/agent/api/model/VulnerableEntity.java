// Stand-in for the agent API model: a named code entity and its line range.
package org.whitesource.agent.api.model;

public class VulnerableEntity {
    public final String name;
    public final int startLine;
    public final int endLine;

    public VulnerableEntity(String name, int startLine, int endLine) {
        this.name = name;
        this.startLine = startLine;
        this.endLine = endLine;
    }
}
