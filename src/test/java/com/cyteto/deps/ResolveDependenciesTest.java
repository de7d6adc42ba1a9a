/*
 * Runs ResolveDependencies end to end on a real Ant Project whose tmp property names a JUnit
 * temporary folder. Each test writes its properties to deps.properties and captures what execute
 * prints. Repositories are folders under that root, or a local HttpServer or HttpsServer serving
 * remote/. Each test then checks the files left in the repositories, the printed output, or the
 * BuildException message. The server field is shared with stopServer, which shuts down any server
 * a test started.
 */
package com.cyteto.deps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Drives the task as Ant does, on temporary repositories; ${tmp} is an Ant property naming the folder.
 */
public class ResolveDependenciesTest {

   /**
    * A fresh folder for each test, removed afterwards, so no repository content leaks between
    * tests.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** A flat, writeable home repository. */
   private static final String HOME = "repository.home.location=file:${tmp}/home\n"
      + "repository.home.style=flat\nrepository.home.writeable=true";

   /**
    * Replaced on every run, including runs that throw, so a test can read the output after a
    * failure.
    */
   private String output = "";
   private HttpServer server;


   @After
   public void stopServer() {
      // stop(0) shuts down without waiting for open exchanges to finish.
      if ( server != null ) server.stop( 0 );
   }


   private File write( String path, String content ) throws IOException {
      File file = new File( tmp.getRoot(), path );
      // Parent folders are created first, so paths such as "remote/a/jars/..." can be written into
      // an empty root.
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
      return file;
   }


   private String read( String path ) throws IOException {
      return new String( Files.readAllBytes( new File( tmp.getRoot(), path ).toPath() ), StandardCharsets.UTF_8 );
   }


   private boolean exists( String path ) {
      return new File( tmp.getRoot(), path ).exists();
   }


   /** A task on a real Ant project, reading the given properties as its propertyFile. */
   private ResolveDependencies task( String... properties ) throws IOException {
      Project project = new Project();
      project.init();
      // Lets ${tmp} in the property lines resolve to the temporary root.
      project.setProperty( "tmp", tmp.getRoot().getPath() );
      ResolveDependencies task = new ResolveDependencies();
      task.setProject( project );
      // Each argument becomes one line; an argument such as HOME can itself hold several lines.
      task.setPropertyFile( write( "deps.properties", String.join( "\n", properties ) ) );
      return task;
   }


   /** Executes the task, keeping what it prints in output. */
   private void run( ResolveDependencies task ) {
      PrintStream stdout = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Autoflush makes every println reach the buffer before it is read in the finally block.
      System.setOut( new PrintStream( bytes, true ) );
      try {
         task.execute();
      } finally {
         System.setOut( stdout );
         output = bytes.toString();
      }
   }


   private void assertFails( ResolveDependencies task, String message ) {
      try {
         run( task );
         // fail throws an AssertionError, which the catch below does not swallow.
         fail( "No BuildException, expected: " + message );
      } catch ( BuildException ex ) {
         assertTrue( ex.getMessage(), ex.getMessage().contains( message ) );
      }
   }


   /** Puts a library, its sources and its javadoc into remote/ in Maven 1 layout. */
   private void writeRemote( String artifact, String version ) throws IOException {
      // Maven 1 layout with the artifact as the group folder, matching a dependency whose group
      // defaults to its name.
      write( "remote/" + artifact + "/jars/" + artifact + "-" + version + ".jar", "jar" );
      write( "remote/" + artifact + "/java-sources/" + artifact + "-" + version + "-sources.jar", "src" );
      write( "remote/" + artifact + "/javadoc.jars/" + artifact + "-" + version + "-javadoc.jar", "doc" );
   }


   /** Serves the folder remote/ on 127.0.0.1, over HTTPS when given an SSL context; returns its URL. */
   private String serveRemote( SSLContext ssl ) throws IOException {
      File root = new File( tmp.getRoot(), "remote" );
      // Port 0 lets the system choose a free port, which is read back when the URL is built.
      InetSocketAddress address = new InetSocketAddress( "127.0.0.1", 0 );
      if ( ssl == null ) {
         server = HttpServer.create( address, 0 );
      } else {
         HttpsServer https = HttpsServer.create( address, 0 );
         https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
         server = https;
      }
      server.createContext( "/", exchange -> {
         // The request path is looked up under remote/; any missing file answers 404 with -1,
         // meaning no body.
         File file = new File( root, exchange.getRequestURI().getPath() );
         if ( file.isFile() ) {
            byte[] body = Files.readAllBytes( file.toPath() );
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
         } else {
            exchange.sendResponseHeaders( 404, -1 );
         }
         exchange.close();
      } );
      server.start();
      return ( ssl == null ? "http" : "https" ) + "://127.0.0.1:" + server.getAddress().getPort();
   }


   @Test
   public void resolvesDownTheChainAndCopiesIntoEachWriteableRepo() throws IOException {
      // The folder name contains a space, which the origin location writes as %20. With maven as
      // the default style, group "org.x" and artifact "a", the jar is looked up here.
      write( "my origin/org.x/jars/a-1.0.jar", "jar" );
      // The trailing blanks, the trailing slash and the "# comment" endings must not reach the
      // values; the file name a-1.0.jar shows the version was read as "1.0".
      ResolveDependencies task = task(
         "repository.home.location=file:${tmp}/home  ",
         "repository.home.style=flat # comment",
         "repository.home.writeable=true",
         "repository.cache.location=file:${tmp}/cache/",
         "repository.cache.style=maven2",
         "repository.cache.writeable=true",
         "repository.origin.location=file:${tmp}/my%20origin",
         "dependency.lib.version=1.0 # comment",
         "dependency.lib.group=org.x",
         "dependency.lib.artifact=a" );
      // The order is given on the task instead of through a repos property.
      task.setRepoOrder( "home, cache, origin" );
      run( task );
      assertEquals( "jar", read( "home/a-1.0.jar" ) );
      // Each writeable repository receives its own copy in its own layout: flat in home, maven2 in
      // cache.
      assertEquals( "jar", read( "cache/org/x/a/1.0/a-1.0.jar" ) );
      assertTrue( output.contains( "All dependencies are resolved." ) );

      // The second run finds the library already present and reports it as resolved.
      run( task );
      assertTrue( output, output.contains( "Resolved  : lib 1.0 (Library)" ) );
   }


   @Test
   public void downloadsFromHttpWithSourcesJavadocsAndClasspath() throws IOException {
      writeRemote( "a", "2.0" );
      ResolveDependencies task = task(
         "repos=home,remote",
         HOME,
         "repository.remote.location=" + serveRemote( null ),
         "dependency.a.version=2.0" );
      task.setEclipseClasspathFile( new File( tmp.getRoot(), "classpath.xml" ) );
      run( task );
      assertEquals( "jar", read( "home/a-2.0.jar" ) );
      assertEquals( "src", read( "home/a-2.0-sources.jar" ) );
      assertEquals( "doc", read( "home/a-2.0-javadoc.jar" ) );
      String home = new File( tmp.getRoot(), "home" ).getPath();
      String classpath = read( "classpath.xml" );
      // The library entry carries its sources jar as sourcepath.
      assertTrue( classpath, classpath.contains( "<classpathentry kind=\"lib\" path=\"" + home + "/a-2.0.jar\" "
         + "sourcepath=\"" + home + "/a-2.0-sources.jar\" >" ) );
      // The javadoc is referenced through a jar:file: URL ending in "!/".
      assertTrue( classpath, classpath.contains( "value=\"jar:file:" + home + "/a-2.0-javadoc.jar!/\"" ) );
   }


   @Test
   public void downloadCutOffLeavesNoFileBehind() throws IOException {
      server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
      server.createContext( "/", exchange -> {
         // Ten bytes, then the connection ends: short of the announced length, or inside a chunk
         boolean chunked = exchange.getRequestURI().getPath().contains( "chunked" );
         // Length 0 makes the response chunked. Otherwise 1000 bytes are announced but only 10 are
         // sent, so the download ends short.
         exchange.sendResponseHeaders( 200, chunked ? 0 : 1000 );
         exchange.getResponseBody().write( new byte[10] );
         exchange.getResponseBody().flush();
         // Throwing after the flush ends the exchange inside a chunk.
         if ( chunked ) throw new IOException( "cut off" );
         exchange.close();
      } );
      server.start();
      // Home holds only libraries, so one library per dependency is requested. Both fail, and
      // neither may leave a partial file.
      assertFails( task(
         "repos=home,remote",
         HOME,
         "repository.home.hasSources=false",
         "repository.home.hasJavadocs=false",
         "repository.remote.location=http://127.0.0.1:" + server.getAddress().getPort(),
         "repository.remote.style=flat",
         "dependency.fixed.version=1",
         "dependency.chunked.version=1" ), "2 dependencies could not be resolved." );
      assertFalse( exists( "home/fixed-1.jar" ) );
      assertFalse( exists( "home/chunked-1.jar" ) );
   }


   @Test
   public void trustsSelfSignedHttpsOnItsOwnConnectionsOnly() throws Exception {
      File keystore = new File( tmp.getRoot(), "keystore.p12" );
      // Creates a self-signed RSA key in a PKCS12 store, with "secret" as both passwords; exit
      // code 0 means the store was written.
      Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
         "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
         "-keyalg", "RSA", "-alias", "self", "-dname", "CN=localhost" ).inheritIO().start();
      assertEquals( 0, keytool.waitFor() );
      KeyStore keys = KeyStore.getInstance( "PKCS12" );
      try ( FileInputStream in = new FileInputStream( keystore ) ) { keys.load( in, "secret".toCharArray() ); }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      keyManagers.init( keys, "secret".toCharArray() );
      SSLContext ssl = SSLContext.getInstance( "TLS" );
      // Only key managers are given, so the server presents the self-signed certificate; null
      // selects the default trust managers and random source.
      ssl.init( keyManagers.getKeyManagers(), null, null );

      writeRemote( "a", "1" );
      ResolveDependencies task = task(
         "repos=home,remote",
         HOME,
         "repository.remote.location=" + serveRemote( ssl ),
         "dependency.a.version=1" );
      task.setTrustAllSSLHosts( true );
      // The defaults are captured before the run so the checks below can show the task left them
      // as they were.
      HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
      SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
      run( task );
      assertEquals( "jar", read( "home/a-1.jar" ) );
      // Being the same objects means the trust-all setting stayed on the task's own connections
      // instead of changing the JVM-wide defaults.
      assertSame( verifier, HttpsURLConnection.getDefaultHostnameVerifier() );
      assertSame( factory, HttpsURLConnection.getDefaultSSLSocketFactory() );
   }


   @Test
   public void resolvesConcurrentlyWithWholeClasspathEntries() throws Exception {
      // Six dependencies on three threads, so several resolutions run at the same time.
      String[] names = { "a", "b", "c", "d", "e", "f" };
      List<String> properties = new ArrayList<>( Arrays.asList( "repos=home,remote", HOME ) );
      for ( String name : names ) {
         writeRemote( name, "1" );
         properties.add( "dependency." + name + ".version=1" );
      }
      properties.add( "repository.remote.location=" + serveRemote( null ) );
      ResolveDependencies task = task( properties.toArray( new String[0] ) );
      task.setConcurrent( true );
      task.setThreads( 3 );
      File classpath = new File( tmp.getRoot(), "classpath.xml" );
      task.setEclipseClasspathFile( classpath );
      run( task );
      assertTrue( output.contains( "All dependencies are resolved." ) );
      for ( String name : names ) assertTrue( exists( "home/" + name + "-1-javadoc.jar" ) );

      // The classpath file is wrapped in a root element so that its entries parse as one XML
      // document.
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource(
         new StringReader( "<classpath>" + read( "classpath.xml" ) + "</classpath>" ) ) );
      NodeList entries = document.getElementsByTagName( "classpathentry" );
      // Exactly one entry per dependency, each with a single attribute element, shows concurrent
      // threads neither duplicated nor interleaved entries.
      assertEquals( names.length, entries.getLength() );
      for ( int i = 0; i < entries.getLength(); i++ ) {
         Element entry = (Element) entries.item( i );
         assertTrue( entry.getAttribute( "sourcepath" ).endsWith( "-1-sources.jar" ) );
         assertEquals( 1, entry.getElementsByTagName( "attribute" ).getLength() );
      }
   }


   @Test
   public void fetchAttributesAndRepositoryFlagsLeaveArtifactsOut() throws IOException {
      write( "origin/a-1.jar", "jar" );
      write( "origin/a-1-sources.jar", "src" );
      write( "origin/a-1-javadoc.jar", "doc" );
      ResolveDependencies task = task(
         "repos=home,origin",
         HOME,
         "repository.home.hasSources=false",
         "repository.origin.location=file:${tmp}/origin",
         "repository.origin.style=flat",
         "dependency.a.version=1" );
      // Javadocs are not fetched at all. Sources are left out because home declares
      // hasSources=false, so only the jar is copied.
      task.setFetchJavadocs( false );
      run( task );
      assertTrue( exists( "home/a-1.jar" ) );
      assertFalse( exists( "home/a-1-sources.jar" ) );
      assertFalse( exists( "home/a-1-javadoc.jar" ) );
   }


   @Test
   public void deletesOlderVersionsButNotThoseInUse() throws IOException {
      // a-2 and its sources are the current version, a-1 is older and unused, and a-0 stays
      // because dependency "old" points at artifact "a" version 0.
      write( "home/a-2.jar", "jar" );
      write( "home/a-2-sources.jar", "src" );
      write( "home/a-1.jar", "older" );
      write( "home/a-0.jar", "used by old" );
      new File( tmp.getRoot(), "home/empty" ).mkdirs();
      ResolveDependencies task = task(
         "repos=home",
         HOME,
         "repository.home.deletable=true",
         "dependency.a.version=2",
         "dependency.old.version=0",
         "dependency.old.artifact=a" );
      // Verbose mode is what makes the deletion of the empty folder appear in output.
      task.setVerbose( true );
      run( task );
      assertFalse( exists( "home/a-1.jar" ) );
      assertTrue( exists( "home/a-2.jar" ) && exists( "home/a-2-sources.jar" ) && exists( "home/a-0.jar" ) );
      assertFalse( exists( "home/empty" ) );
      assertTrue( output, output.contains( "Deleted empty folder" ) );
   }


   @Test
   public void forceRefreshCopiesAgainIntoEveryWriteableRepo() throws IOException {
      // Both writeable copies are stale, and only origin has the fresh content.
      write( "home/a-1.jar", "stale" );
      write( "mid/a-1.jar", "stale" );
      write( "origin/a-1.jar", "fresh" );
      ResolveDependencies task = task(
         "repos=home,mid,origin",
         HOME,
         "repository.mid.location=file:${tmp}/mid",
         "repository.mid.style=flat",
         "repository.mid.writeable=true",
         "repository.origin.location=file:${tmp}/origin",
         "repository.origin.style=flat",
         "dependency.a.version=1" );
      // Forces the fetch from origin even though home already has the file, and rewrites it in
      // every writeable repository on the way back.
      task.setForceRefresh( true );
      run( task );
      assertEquals( "fresh", read( "mid/a-1.jar" ) );
      assertEquals( "fresh", read( "home/a-1.jar" ) );
   }


   @Test
   public void unresolvedDependencyFailsTheBuild() throws IOException {
      // Home is not writeable and is the only repository, so the war cannot be found anywhere.
      assertFails( task(
         "repos=home",
         "repository.home.location=file:${tmp}/home",
         "dependency.a.version=1",
         "dependency.a.extension=war" ), "1 dependencies could not be resolved." );
      // Unresolved dependencies are listed by file name, showing that the extension "war" was
      // used.
      assertTrue( output, output.contains( "Unresolved dependencies:\n\ta-1.war" ) );
   }


   @Test
   public void fileVariablesBuildOnAntProperties() throws IOException {
      write( "libs/a-1.jar", "jar" );
      ResolveDependencies task = task(
         "libs.dir=${tmp}/libs",
         "repos=home,libs",
         HOME,
         "repository.libs.location=file:${libs.dir}",
         "repository.libs.style=flat",
         "dependency.a.version=1" );
      run( task );
      assertEquals( "jar", read( "home/a-1.jar" ) );
   }


   @Test
   public void variablesNeedAProjectToBeResolved() throws IOException {
      ResolveDependencies task = task(
         "repos=home",
         "repository.home.location=file:${tmp}/home" );
      // Without a project, the ${tmp} in the location cannot be resolved.
      task.setProject( null );
      assertFails( task, "Cannot resolve variables" );
   }


   @Test
   public void configurationErrors() throws IOException {
      String home = "repository.home.location=file:${tmp}/home";
      // In order: no repos property, an unknown repository in the order, a key without an
      // attribute part, an unknown repository attribute, an unknown style, and an unknown
      // dependency attribute.
      assertFails( task( home ), "Cannot find repository order" );
      assertFails( task( "repos=home,missing", home ), "Repo 'missing' not found." );
      assertFails( task( "repos=home", "repository.home=x" ), ResolveDependencies.PROBLEM_IN_CONFIGURATION_PROPERTIES );
      assertFails( task( "repos=home", home, "repository.home.colour=red" ), "colour" );
      assertFails( task( "repos=home", home, "repository.home.style=ivy" ), "ivy" );
      assertFails( task( "repos=home", home, "dependency.a.colour=red" ), "colour" );

      ResolveDependencies task = task( "repos=home", home );
      // The property file is pointed at a folder, so loading it fails.
      task.setPropertyFile( tmp.getRoot() );
      assertFails( task, "Error loading property file" );
   }


   @Test
   public void usagePrintsTheManual() throws IOException {
      ResolveDependencies task = task( "repos=home", "repository.home.location=file:${tmp}/home" );
      // With usage set, the manual is printed, including the style line checked below.
      task.setUsage( true );
      run( task );
      assertTrue( output, output.contains( "repository.NAME.style=flat|maven|maven2" ) );
   }

}
