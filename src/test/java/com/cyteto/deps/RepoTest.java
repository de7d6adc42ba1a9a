/*
 * Checks Repo's URL building in flat, maven and maven2 layouts against one dependency. This covers
 * the path and file-name defaults Dependency derives and the overrides of artifact and path. A
 * second test builds a temporary folder tree and checks getAllVersions: it lists only versions
 * whose file exists, keeps libraries apart from sources in a flat folder, reads version folders in
 * maven2, and returns nothing for a remote location.
 */
package com.cyteto.deps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layouts' paths, the dependency defaults they rest on, and the versions present in a repository.
 */
public class RepoTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();


   private Repo repo( String style, String location ) {
      // The repository is named after its style, which is enough because the name only shows up in
      // messages.
      Repo repo = new Repo( style );
      repo.setValue( "style", style );
      repo.setValue( "location", location );
      return repo;
   }


   /**
    * One URL per ArtifactType in the enum's declared order, joined by spaces; the expected strings
    * take that order as library, sources, javadoc.
    */
   private String paths( Repo repo, Dependency dep ) {
      String paths = "";
      for ( ArtifactType type : ArtifactType.values() )
         paths += " " + repo.getLocation( dep, type ).getURL();
      return paths.trim();
   }


   @Test
   public void pathsOfEachLayout() {
      Dependency dep = new Dependency( "flyer" );
      dep.setValue( "version", "1.0" );
      dep.setValue( "group", "org.x" );
      dep.setValue( "extension", "war" );
      // With extension "war", the library file ends in ".war".
      assertEquals( "flyer-1.0.war", dep.getFileName() );

      // The trailing slash on this location shows that trimming prevents a doubled "/".
      assertEquals( "http://h/r/flyer-1.0.war http://h/r/flyer-1.0-sources.jar http://h/r/flyer-1.0-javadoc.jar",
         paths( repo( "flat", "http://h/r/" ), dep ) );
      assertEquals( "http://h/r/org.x/wars/flyer-1.0.war http://h/r/org.x/java-sources/flyer-1.0-sources.jar "
         + "http://h/r/org.x/javadoc.jars/flyer-1.0-javadoc.jar", paths( repo( "maven", "http://h/r" ), dep ) );
      // Both overrides apply from here on: maven2 uses the new artifact but ignores path, while
      // maven's library folder becomes "apps".
      dep.setValue( "artifact", "flyer-all" );
      dep.setValue( "path", "apps" );
      assertEquals( "http://h/r/org/x/flyer-all/1.0/flyer-all-1.0.war "
         + "http://h/r/org/x/flyer-all/1.0/flyer-all-1.0-sources.jar "
         + "http://h/r/org/x/flyer-all/1.0/flyer-all-1.0-javadoc.jar", paths( repo( "maven2", "http://h/r" ), dep ) );
      assertEquals( "http://h/r/org.x/apps/flyer-all-1.0.war",
         repo( "maven", "http://h/r" ).getLocation( dep, ArtifactType.Library ).getURL().toString() );
   }


   @Test
   public void allVersionsPresentLocally() throws IOException {
      Dependency dep = new Dependency( "a" );
      dep.setValue( "version", "3" );
      // "b-1.jar" has another artifact's prefix. The flat sources and javadoc must not count as
      // library versions. The maven2 folder "2" holds only sources, so it counts for Source but
      // not for Library.
      for ( String name : new String[] { "flat/a-1.jar", "flat/a-2.jar", "flat/a-2-sources.jar", "flat/a-2-javadoc.jar",
            "flat/b-1.jar", "m2/a/a/1/a-1.jar", "m2/a/a/2/a-2-sources.jar" } ) {
         File file = new File( tmp.getRoot(), name );
         file.getParentFile().mkdirs();
         file.createNewFile();
      }
      Repo flat = repo( "flat", "file:" + tmp.getRoot() + "/flat" );
      List<String> versions = flat.getAllVersions( dep, ArtifactType.Library );
      Collections.sort( versions );
      assertEquals( Arrays.asList( "1", "2" ), versions );
      assertEquals( Arrays.asList( "2" ), flat.getAllVersions( dep, ArtifactType.Source ) );

      Repo maven2 = repo( "maven2", "file:" + tmp.getRoot() + "/m2" );
      assertEquals( Arrays.asList( "1" ), maven2.getAllVersions( dep, ArtifactType.Library ) );
      assertEquals( Arrays.asList( "2" ), maven2.getAllVersions( dep, ArtifactType.Source ) );
      // A remote location yields an empty list without touching the network.
      assertTrue( repo( "flat", "http://h/r" ).getAllVersions( dep, ArtifactType.Library ).isEmpty() );
   }

}
