/*
 * Describes one repository and maps a dependency plus artifact type to a URL in that repository's
 * layout. setValue fills the fields from properties. The style must be one of the three layout
 * names and defaults to maven; the flags default to read-only, not deletable, and holding all
 * three artifact types. getLocation joins the location, a "/" and relativePath, where relativePath
 * picks the layout and suffix picks the file ending from the artifact type. getAllVersions works
 * only on file: locations: it lists the folder the artifact would lie in and keeps each name whose
 * rebuilt file exists.
 */
package com.cyteto.deps;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * A repository as defined by the repository.NAME.* properties: a local folder (file: URL) or a
 * remote server, in flat, maven (Maven 1) or maven2 layout.
 */
class Repo {
  
  
  private static final String FLAT = "flat";
  private static final String MAVEN = "maven";
  private static final String MAVEN2 = "maven2";
  
  private final String name;
  private String location;
  /**
   * Used when no style property is given, so such a repository is read in Maven 1 layout.
   */
  private String style = MAVEN;
  private boolean writeable = false;
  private boolean deletable = false;
  private boolean hasLibraries = true;
  private boolean hasSources = true;
  private boolean hasJavadocs = true;
  
  
  Repo( String name ) {
    
    this.name = name;
    
  }
  
  
  /**
   * A null attribute throws NullPointerException, an unknown attribute or style a BuildException.
   */
  void setValue( String attribute, String value ) {
    
    switch ( attribute ) {
      case "location": location = StringUtils.trim( value, "/" ); break;
      case "style":
        if ( !value.equals( FLAT ) && !value.equals( MAVEN ) && !value.equals( MAVEN2 ))
          throw new BuildException( "Unknown style '" + value + "' of repository '" + name + "'" );
        style = value;
        break;
      // parseBoolean gives true only for "true" in any case; any other text, including null, gives
      // false.
      case "writeable": writeable = Boolean.parseBoolean( value ); break;
      case "deletable": deletable = Boolean.parseBoolean( value ); break;
      case "hasLibraries": hasLibraries = Boolean.parseBoolean( value ); break;
      case "hasSources": hasSources = Boolean.parseBoolean( value ); break;
      case "hasJavadocs": hasJavadocs = Boolean.parseBoolean( value ); break;
      default: throw new BuildException( "Unknown attribute '" + attribute + "' of repository '" + name + "'" );
    }
    
  }
  
  
  String getName() {
    return name;
  }
  
  
  boolean isLocal() {
    return "file".equalsIgnoreCase( StringUtils.beforeFirst( location, ':' ));
  }
  
  
  boolean isWriteable() {
    return writeable;
  }
  
  
  boolean isDeletable() {
    return deletable;
  }
  
  
  boolean hasArtifactType( ArtifactType type ) {
    
    switch ( type ) {
      case Source: return hasSources;
      case Javadoc: return hasJavadocs;
      // Library and any other type fall under hasLibraries.
      default: return hasLibraries;
    }
    
  }
  
  
  Location getLocation( Dependency dep, ArtifactType type ) {
    
    try {
      // A malformed URL becomes a BuildException that names the repository and its location.
      return new Location( new URL( location + "/" + relativePath( dep, type )));
    }
    catch ( MalformedURLException ex ) {
      throw new BuildException( "Bad location of repository '" + name + "': " + location, ex );
    }
    
  }
  
  
  File getFile( Dependency dep, ArtifactType type ) {
    
    return getLocation( dep, type ).getFile();
    
  }
  
  
  /**
   * The versions of the dependency's artifact present in this repository; none when it is remote.
   */
  List<String> getAllVersions( Dependency dep, ArtifactType type ) {
    
    List<String> versions = new ArrayList<String>();
    // Remote servers cannot be listed, so an empty list is returned without any request.
    if ( !isLocal() ) return versions;
    
    // maven2 keeps one folder a version under G/A, the others version the file names.
    File folder = getFile( dep, type ).getParentFile();
    if ( style.equals( MAVEN2 )) folder = folder.getParentFile();
    String[] names = folder.list();
    if ( names == null ) return versions;
    
    for ( String name : names ) {
      String version = name;
      if ( !style.equals( MAVEN2 )) {
        // In flat and maven layouts, the version sits between "artifact-" and the suffix: for
        // artifact "a", "a-2.jar" gives "2.jar" and then "2". When no match is found, the null
        // check below skips the name.
        version = StringUtils.after( name, dep.getArtifact() + "-" );
        if ( version != null ) version = StringUtils.before( version, suffix( dep, type ));
      }
      if ( version == null ) continue;
      // A flat folder holds a library's sources and javadocs beside it.
      if ( type == ArtifactType.Library && ( version.endsWith( "-sources" ) || version.endsWith( "-javadoc" ))) continue;
      
      // The candidate is checked by rebuilding its full path. In maven2, a version folder holding
      // only "a-2-sources.jar" is dropped for Library because "a-2.jar" is not a file there.
      Dependency other = new Dependency( dep );
      other.setVersion( version );
      if ( getFile( other, type ).isFile() ) versions.add( version );
    }
    
    return versions;
    
  }
  
  
  private String relativePath( Dependency dep, ArtifactType type ) {
    
    // The version goes into the file name as is, and for maven2 also into the folder name.
    String fileName = dep.getArtifact() + "-" + dep.getVersion() + suffix( dep, type );
    
    switch ( style ) {
      case FLAT:
        return fileName;
      case MAVEN2:
        // Dots in the group become folders, e.g. group "org.x" and artifact "a" at 1.0 give
        // "org/x/a/1.0/a-1.0.jar".
        return dep.getGroup().replace( '.', '/' ) + "/" + dep.getArtifact() + "/" + dep.getVersion() + "/" + fileName;
      default:
        // Maven 1 puts sources and javadocs in fixed folders regardless of path, and libraries in
        // dep.getPath(), e.g. "org.x/wars/flyer-1.0.war".
        String folder = type == ArtifactType.Source ? "java-sources"
          : type == ArtifactType.Javadoc ? "javadoc.jars" : dep.getPath();
        return dep.getGroup() + "/" + folder + "/" + fileName;
    }
    
  }
  
  
  private static String suffix( Dependency dep, ArtifactType type ) {
    
    // Sources and javadocs always end in .jar, whatever the dependency's extension.
    switch ( type ) {
      case Source: return "-sources.jar";
      case Javadoc: return "-javadoc.jar";
      default: return "." + dep.getExtension();
    }
    
  }
  
  
  @Override
  public String toString() {
    
    // Tab-separated so repositories line up when listed one per line.
    return name + " \t" + location + " \t(" + style + ")";
    
  }
  
  
}
