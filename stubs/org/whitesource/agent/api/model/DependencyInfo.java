// Stand-in for the agent API model: a dependency record.
package org.whitesource.agent.api.model;

public class DependencyInfo {
    public String groupId;
    public String artifactId;
    public String version;
    public String type;
    public String classifier;
    public String scope;
    public String sha1;
    public boolean optional;
    public String filename;
    public String dependencyType;
    public String systemPath;
    public String commit;
    public String additionalSha1;
    public AnalysisInputs analysisInputs;

    public AnalysisInputs getAnalysisInputs() { return analysisInputs; }
    public String getGroupId() { return groupId; }
    public String getArtifactId() { return artifactId; }
    public String getVersion() { return version; }
    public String getType() { return type; }
    public String getClassifier() { return classifier; }
    public String getScope() { return scope; }
    public String getSha1() { return sha1; }
    public boolean isOptional() { return optional; }
    public String getFilename() { return filename; }
    public String getDependencyType() { return dependencyType; }
    public String getSystemPath() { return systemPath; }
    public String getCommit() { return commit; }
    public String getAdditionalSha1() { return additionalSha1; }
}
