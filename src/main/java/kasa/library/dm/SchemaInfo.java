/*
 * Plain holder pairing a project name with its schema Version, as built by readSchemaInfo.
 */
package kasa.library.dm;

/**
 * Projekt a verzia schemy databazy.
 */
public class SchemaInfo
{
    public String project;
    public Version version;

    public SchemaInfo(String project, Version version)
    {
        this.project = project;
        this.version = version;
    }
}
