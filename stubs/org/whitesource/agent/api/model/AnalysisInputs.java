// Stand-in for the agent API model: what the analysis of one dependency needs.
package org.whitesource.agent.api.model;

import java.util.HashMap;
import java.util.Map;

public class AnalysisInputs {
    public Map<String, String> modulesToPaths = new HashMap<>();
    public String euaArtifactId;
    public boolean emptyDependency;

    public Map<String, String> getModulesToPaths() {
        return modulesToPaths;
    }

    public String getEuaArtifactId() {
        return euaArtifactId;
    }

    public boolean isEmptyDependency() {
        return emptyDependency;
    }
}
