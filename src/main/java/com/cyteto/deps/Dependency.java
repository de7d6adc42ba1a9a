/*
 * Holds one dependency's coordinates, filled attribute by attribute through setValue, and derives
 * defaults for any attribute left unset. Group and artifact fall back to the dependency's name,
 * the extension falls back to "jar", and the Maven 1 folder falls back to the extension plus "s".
 * The version has no default. The copy constructor lets a caller vary one field, such as the
 * version, without touching the original. getFileName joins artifact, version and extension; for
 * example, name "a", version "1.0" and nothing else set gives "a-1.0.jar".
 */
package com.cyteto.deps;

import org.apache.tools.ant.BuildException;

/**
 * A dependency as defined by the dependency.NAME.* properties.
 */
class Dependency {
  
  
  private final String name;
  /**
   * The only attribute without a fallback; it is replaced on copies through setVersion.
   */
  private String version;
  private String group;
  private String path;
  private String artifact;
  private String extension;
  
  
  Dependency( String name ) {
    
    this.name = name;
    
  }
  
  
  /**
   * Copies every field, so Repo.getAllVersions can set another version on the copy and rebuild its
   * path.
   */
  Dependency( Dependency other ) {
    
    name = other.name;
    version = other.version;
    group = other.group;
    path = other.path;
    artifact = other.artifact;
    extension = other.extension;
    
  }
  
  
  /**
   * A null attribute throws NullPointerException, an unknown one a BuildException.
   */
  void setValue( String attribute, String value ) {
    
    switch ( attribute ) {
      case "version": version = value; break;
      case "group": group = value; break;
      case "path": path = value; break;
      case "artifact": artifact = value; break;
      case "extension": extension = value; break;
      default: throw new BuildException( "Unknown attribute '" + attribute + "' of dependency '" + name + "'" );
    }
    
  }
  
  
  String getName() {
    return name;
  }
  
  
  String getVersion() {
    return version;
  }
  
  
  void setVersion( String version ) {
    this.version = version;
  }
  
  
  String getGroup() {
    return group != null ? group : name;
  }
  
  
  String getArtifact() {
    return artifact != null ? artifact : name;
  }
  
  
  String getExtension() {
    return extension != null ? extension : "jar";
  }
  
  
  /**
   * Folder of the artifact in a Maven 1 group, e.g. "jars" or "wars".
   */
  String getPath() {
    return path != null ? path : getExtension() + "s";
  }
  
  
  String getFileName() {
    return getArtifact() + "-" + version + "." + getExtension();
  }
  
  
}
