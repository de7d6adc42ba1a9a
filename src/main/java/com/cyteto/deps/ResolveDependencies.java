/*
 * Resolves configured dependencies as an Ant task through an ordered chain of repositories, whose
 * first entry is the home repository. initialize reads up to three property files, substitutes
 * ${...} variables, builds the Repo and Dependency maps and fixes the repository order. execute
 * must run it first, then handles each dependency and each artifact type that shouldFetch admits.
 * For each one, resolveOneArtifact recurses toward later repositories until one holds the
 * artifact, then copies it back into writable repositories that carry that type and prunes older
 * versions in deletable ones. Dependencies run one after another or on a fixed thread pool; failed
 * libraries collect in a synchronized list, and a synchronized method guards the shared Eclipse
 * classpath writer.
 */
package com.cyteto.deps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ResolveDependencies extends Task {

   private static final String ERROR_LOADING_PROPERTY_FILE =
      "Error loading property file";
   static final String PROBLEM_IN_CONFIGURATION_PROPERTIES =
      "Problem in configuration properties";

   /**
    * Concurrent workers add to this list, hence the synchronized wrapper; only the main resolving
    * pass in execute hands it on, the refresh passes get null.
    */
   private final List<Dependency> failedDependencies =
      Collections.synchronizedList( new ArrayList<Dependency>() );
   /**
    * When set, exists and copy pass every connection they open through
    * trustAllSSLHosts(URLConnection) before using it.
    */
   private boolean trustAllSSLHosts = false;

   private File propertyFile;
   private File repoFile;
   private File depFile;
   private String repoOrder;
   private boolean forceRefresh = false;
   private boolean usage = false;
   private boolean concurrent = false;
   /**
    * Pool size, read only when concurrent is true.
    */
   private int threads = 10;
   private File eclipseClasspathFile;

   /**
    * Repository names in processing order, rebuilt by initialize; index 0 is the home repository.
    */
   private final List<String> order = new ArrayList<String>();
   /**
    * Keyed by repository or dependency name; insertion order follows the order in which
    * collectProps first meets each name.
    */
   final Map<String, Repo> repos = new LinkedHashMap<>();
   final Map<String, Dependency> deps = new LinkedHashMap<>();

   private boolean verbose;
   private String option;   

   /**
    * Null means the parameter was never given; shouldFetch then falls back to what the home
    * repository carries.
    */
   private Boolean fetchLibraries;
   private Boolean fetchSources;
   private Boolean fetchJavadocs;


   public void setRepoFile ( File repoFile ) {
      this.repoFile = repoFile;
   }


   public void setDepFile ( File depFile ) {
      this.depFile = depFile;
   }


   public void setPropertyFile ( File propertyFile ) {
      this.propertyFile = propertyFile;
   }


   @Override
   public void setProject( Project project ) {
      super.setProject( project );
   }


   /**
    * Replaces every ${key} occurrence for each key of vars, one occurrence per loop turn; the tail
    * starts var.length()+3 characters after the match, covering '${' and '}'. Example:
    * s='${home}/lib' with home='/u' gives head '' and tail from 0+4+3=7, so '/u/lib'. Placeholders
    * without a matching key stay as text.
    */
   private String replaceVars( String s, Map<String,String> vars ) {
      for( String var : vars.keySet() ) {
         while ( s.contains( "${" + var + "}" ) ) {
            String anfang = s.substring( 0, s.indexOf( "${" + var + "}" ) );
            String ende = s.substring( s.indexOf( "${" + var + "}" )
               + var.length() + 3 );
            s = anfang + vars.get( var ) + ende;
         }
      }
      return s;
   }


   /**
    * Ant project properties are substituted first, so they win over a file variable of the same
    * name; then the files' own keys are substituted into each other. Values are rewritten in
    * place.
    */
   private void solveVariables( Properties properties ) {
      Map<String,String> projectProperties = null;
      // Without a project set, this call fails with NullPointerException; project variables are
      // then skipped and checkProjectProperties later demands that nothing unresolved remains.
      try {
         projectProperties = getProject().getProperties();
      } catch ( NullPointerException ex ) {
         err( ex.getMessage() );
      }

      if ( projectProperties != null ) {
         for ( Map.Entry<Object,Object> entry : properties.entrySet() ) {
            String propName = (String) entry.getKey();
            String propValue = (String) entry.getValue();            
   
            // Replace variable in value:
            propValue = replaceVars( propValue, projectProperties );
   
            // Store new property:
            properties.put( propName, propValue );
         }
      }

      // Then the variables defined in the files:
      for ( Map.Entry<Object,Object> entry : properties.entrySet() ) {
         // A value referring to a variable whose own value still holds a placeholder receives that
         // placeholder as it stands at this moment.
         entry.setValue( replaceVars( (String) entry.getValue(), (Map) properties ) );
      }

      // Only without project properties is a leftover placeholder an error; otherwise unmatched
      // ${...} stay in the values as text.
      if ( projectProperties == null ) {
         checkProjectProperties( properties );
      }
   }


   /**
    * Clearing first keeps a repeated call from mixing old and new definitions.
    */
   void initialize() {
      order.clear();
      repos.clear();
      deps.clear();   

      // Load props from property files ...
      Properties properties = new Properties();
      // All files load into one Properties in the order property, repo, dep file, so a key defined
      // twice keeps the value from the file loaded last. An unset or missing file is skipped; a
      // read error stops the build.
      try {
         if ( propertyFile != null && propertyFile.exists() )
            try ( FileInputStream in = new FileInputStream( propertyFile ) ) { properties.load( in ); }
         if ( repoFile != null && repoFile.exists() )
            try ( FileInputStream in = new FileInputStream( repoFile ) ) { properties.load( in ); }
         if ( depFile != null && depFile.exists() )
            try ( FileInputStream in = new FileInputStream( depFile ) ) { properties.load( in ); }
      } catch ( IOException ex ) {
         throw new BuildException( ERROR_LOADING_PROPERTY_FILE
            + " " + ex.getMessage() );
      }

      // Trim properties:
      for ( Map.Entry<Object,Object> entry : properties.entrySet() ) {
         // Putting back an existing key changes no structure, so the iteration continues
         // undisturbed.
         String propName = (String) entry.getKey();
         String propValue = (String) entry.getValue();
         propValue = propValue.trim();
         propValue = cutComments( propValue );
         properties.put( propName, propValue );
      }

      // Substitution runs after trimming, so inserted values are not trimmed again here.
      solveVariables( properties );

      // Store all reps and deps:
      collectProps( properties, deps, repos );

      // Repo order:
      String orderString = properties.getProperty( "repos" ) ;
      // The repoOrder task parameter overrides the 'repos' property from the files.
      if ( repoOrder != null ) orderString = repoOrder;
      if ( orderString == null )
         throw new BuildException(
            "Cannot find repository order. Either define " +
            "'repos' property in file or set 'repoOrder' parameter " +
            "in task call." );

      orderString = cutComments( orderString );
      // Example: 'local, cache ,central' gives local, cache, central; duplicates are kept.
      for( String repoName : orderString.split( "," ) ) {
         order.add( repoName.trim() );
      }

      out( "Repositories in order" );
      for ( String name : order ) {
         Repo repo = repos.get(name);

         // Every listed name must be defined by repository keys; an unknown one stops the build
         // before any resolving.
         if ( repo == null ) throw new BuildException( "Repo '" + name +"' not found." );
         out( "\t" + repo );
      }
   }


   /**
    * Copies the stream into destination through a 1 MB buffer and closes both streams. A null
    * stream creates no file and still returns true with 0 bytes. On an IO error it prints the
    * message, removes the partial file and returns false, which copy passes on.
    */
   boolean copyStream ( InputStream is, File destination ) {
      long sum = 0;

      if ( is != null ) {
         try ( BufferedInputStream bis = new BufferedInputStream( is );
               BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( destination ) ) ) {
            int BUFFERSIZE = 1024 * 1024;

            byte[] buffer = new byte[BUFFERSIZE];
            int bytes;
            while ( (bytes = bis.read( buffer )) != -1 ) {
               bos.write( buffer, 0, bytes );
               sum += bytes;
            }
         } catch ( IOException ex ) {
            err( ex.getMessage() );
            // No partial file, that a later run would take as resolved:
            if ( destination.canWrite() ) destination.delete();
            return false;
         }
      }

      out( "\t\tCopied " + humanReadable( sum ) + " into " + destination );

      return true;
   }


  /**
   * Picks the largest unit that sum reaches, with factor 1024. Example: 1536 is not below 1024 but
   * below 1048576, so 1536/1024=1.5 gives '1.5 kB'.
   */
  private String humanReadable( long sum ) {
     if ( sum < 1024 ) return sum + " bytes";
     if ( sum < 1024 * 1024 ) return round( sum / ( (double)1024) ) + " kB";
     // 1024*1024*1024 is 1073741824, still within int range, so this bound does not overflow.
     if ( sum < 1024 * 1024 * 1024 ) return round( sum / ( (double)(1024*1024)) ) + " MB";
     return round( sum / ( (double)(1024L*1024L*1024L)) ) + " GB";
  }


  /**
   * Rounds the exact binary value of d to one decimal; HALF_DOWN sends a true tie toward zero, so
   * 1.25, exact in binary, gives '1.2' while 1.26 gives '1.3'.
   */
  private String round( double d ) {
      BigDecimal b = new BigDecimal( d );
      b = b.setScale( 1, RoundingMode.HALF_DOWN );
      return b.toPlainString();
   }


   boolean exists ( Repo repository, Dependency dep, ArtifactType artifactType ) {
      Location location = repository.getLocation( dep, artifactType );
      return exists( location );
   }


   /**
    * Local locations are checked on the file system, remote ones with a GET whose status code
    * alone is read: any 2xx counts as present. Connection and SSL setup errors are printed and
    * count as absent, so the chain moves on to the next repository instead of failing.
    */
   private boolean exists ( Location location ) {
      boolean result = false;

      if ( location.isLocalFile() ) {
         result = location.getFile().exists();
      } else {
         try {
            URL url = location.getURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if ( trustAllSSLHosts )
               trustAllSSLHosts( connection );
            // Only the connect phase is bounded, at 2000 ms.
            connection.setConnectTimeout( 2000 );
            connection.setRequestMethod( "GET" );
            connection.connect();
            int httpCode = connection.getResponseCode();
            connection.disconnect();

            result = httpCode >= 200 && httpCode < 300;
         } catch ( IOException ex ) {
            out(ex.getMessage() );
         } catch (NoSuchAlgorithmException ex ) {
             out(ex.getMessage() );
         } catch (KeyManagementException ex) {
             out(ex.getMessage());
         }
      }

      return result;
   }


   // On the given connection alone: the JVM's other connections keep their checks.
   private void trustAllSSLHosts( URLConnection connection ) throws NoSuchAlgorithmException, KeyManagementException {
      // Non-HTTPS connections are returned untouched.
      if ( !( connection instanceof HttpsURLConnection ) ) return;
      HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

       // Create a trust manager that does not validate certificate chains
      TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
           @Override
           public X509Certificate[] getAcceptedIssuers() {
              return null;
           }

           @Override
           public void checkClientTrusted(X509Certificate[] certs, String authType) {
           }

           @Override
           public void checkServerTrusted(X509Certificate[] certs, String authType) {
           }
       }
      };

       // Install the all-trusting trust manager
       SSLContext sc = SSLContext.getInstance("SSL");
       // No key managers are given, only the trust manager above, whose checks accept every chain.
       sc.init(null, trustAllCerts, new SecureRandom());
       httpsConnection.setSSLSocketFactory(sc.getSocketFactory());

       // Create all-trusting host name verifier
      HostnameVerifier allHostsValid = new HostnameVerifier() {
           @Override
           public boolean verify(String hostname, SSLSession session) {
              return true;
           }
       };

       // Install the all-trusting host verifier
       httpsConnection.setHostnameVerifier(allHostsValid);
   }


   /**
    * In deletable repositories, removes the file of every other listed version of dep for this
    * artifact type, then prunes empty folders. A file whose name matches the file of any
    * configured dependency is kept. Example: dep at 2.0 with versions 1.0 and 2.0 listed loses
    * only the 1.0 file.
    */
   void deleteOlderVersions(
      Repo repo, Dependency dep, ArtifactType artifactType, Map<String,Dependency> deps ) {

      if ( repo.isDeletable() ) {
         List<String> currentFiles = new ArrayList<String>();
         for ( Dependency current : deps.values() ) {
            currentFiles.add ( repo.getFile( current, artifactType ).getName() );
         }

         List<String> versions = repo.getAllVersions( dep, artifactType );
         for ( String version : versions ) {
            if ( !version.equals( dep.getVersion() ) ) {
               Dependency deletable = new Dependency( dep );
               deletable.setVersion( version );
               Location location = repo.getLocation( deletable, artifactType );
               File file = location.getFile();
               if ( ! currentFiles.contains( file.getName() ) ) {
                  out( "\t\tDeleting older version: " + file.getName() );
                  file.delete();
                  deleteEmptyFolder( file.getParentFile() );
               }
            }
         }
      }
   }


   /**
    * Removes empty subfolders at any depth; folder itself is kept. A subfolder that becomes empty
    * only after its own children are removed stays, because it was checked before descending.
    */
   private void deleteEmptyFolder ( File folder ) {
      // Delete empty subfolders below the given folder, recursively:
      if ( folder != null ) {
         File[] subFolders = folder.listFiles();
         if ( subFolders != null ) {
            for ( File subfolder : subFolders ) {
               if ( subfolder.isDirectory() ) {
                  // list() returns null for an unreadable folder; that case is treated as empty
                  // and a delete is tried.
                  if ( subfolder.list() == null || subfolder.list().length == 0 ) {
                     boolean deleted = subfolder.delete();
                     if ( deleted && !subfolder.exists() ) {
                        verbose( "\tDeleted empty folder\n\t" + subfolder.toString() );
                     }
                  } else {
                     deleteEmptyFolder( subfolder );
                  }
               }
            }
         }
      }
   }

   /**
    * Follows repo iterator
    *
    * @return Found Repo, or null.
    */
   private Repo resolveOneArtifact(
      Dependency dep, Iterator<String> i, ArtifactType artifactType, Map<String,Dependency> deps, Repo homeRepo ) {
      // The iterator is shared with the recursive call, so each level consumes one repository
      // name. Example with home, cache, central and the file only in central: central returns
      // itself, the cache level copies central to cache and returns cache, and the home level
      // copies cache to home and returns home. A level that cannot take the copy passes the
      // farther source up unchanged.
      String targetName = i.next();
      Repo targetRepo = repos.get( targetName );
      Location location = targetRepo.getLocation( dep, artifactType );
      // With forceRefresh, only this pass's home repository is treated as missing and refilled;
      // other repositories answer from what they hold.
      boolean refresh = forceRefresh && targetRepo == homeRepo; // Don't refresh targetRepo if != homeRepo

      if ( exists( location ) && ! refresh ) {
         // Found in targetRepo:
         if ( targetRepo == homeRepo ) {
            out( "Resolved  : " + dep.getName() + " " + dep.getVersion()
               + " (" + artifactType + ")" );
         } else {
            out( "\tFound in      : " + targetRepo.getName() );
         }
         // Older versions are pruned wherever the artifact is found, not only in the home
         // repository.
         deleteOlderVersions( targetRepo, dep, artifactType, deps );         
         return targetRepo;
      } else {
         // Not found in targetRepo, resolve recursively:
         if ( targetRepo == homeRepo ) {
            out( "Resolving : " + dep.getName() + " " + dep.getVersion()
               + " (" + artifactType + ") " );
         }

         // The message depends only on forceRefresh, so in a refresh run every miss reads as
         // refreshing.
         if ( forceRefresh ) {
            out( "\tRefreshing in : " + targetRepo.getName() + " \t" + location );
         } else {
            out( "\tNot found in : " + targetRepo.getName() + " \t" + location );
         }

         if ( i.hasNext() ) {
            Repo sourceRepo = resolveOneArtifact(
               dep, i, artifactType, deps, homeRepo );

            // Copy from sourceRepo to targetRepo
            if ( sourceRepo != null && sourceRepo.hasArtifactType( artifactType )
                 && targetRepo.isWriteable()
                 && targetRepo.hasArtifactType( artifactType ) ) {
               // A failed copy ends the chain with null, so callers treat the artifact as not
               // found even though a farther repository holds it.
               if ( !copy( sourceRepo, targetRepo, dep, artifactType ) ) {
                  return null;
               }
               deleteOlderVersions( targetRepo, dep, artifactType, deps );
               // The freshly filled repository becomes the source for the level above.
               sourceRepo = targetRepo;
            }
            return sourceRepo;
         } else {
            // No source found:
            return null;
         }
      }
   }


   /**
    * Returns false after printing the cause on any failure to open, create the target folder,
    * stream or match the announced size.
    */
   private boolean copy( Repo source, Repo target, Dependency dep,
      ArtifactType artifactType ) {
      File toFile = target.getLocation( dep, artifactType ).getFile();
      InputStream is;
      // -1 disables the size check below; local copies keep it, and getContentLengthLong also
      // yields -1 when the server sends no length.
      long length = -1;
      Location sourceLocation = source.getLocation( dep, artifactType );
      if ( sourceLocation.isLocalFile() ) {
         try {
            File fromFile = sourceLocation.getFile();
            out( "\tCopy " + artifactType + "\n"
               + "\t\tfrom: " + fromFile + "\n"
               + "\t\tto  : " + toFile );
            is = new FileInputStream( fromFile );
         } catch ( FileNotFoundException ex ) {
            err( ex.getMessage() );
            return false;
         }
      } else {
         try {
            URL fromURL = sourceLocation.getURL();
            out( "\tDownload " + artifactType + "\n"
               + "\t\tfrom: " + fromURL + "\n"
               + "\t\tto  : " + toFile );
            URLConnection connection = fromURL.openConnection();
            if ( trustAllSSLHosts )
               trustAllSSLHosts( connection );
            is = connection.getInputStream();
            length = connection.getContentLengthLong();
         } catch ( Exception ex ) {
            err( ex.getMessage() );
            return false;
         }   
      }
      
      // Create directory in repository:
      toFile.getParentFile().mkdirs();
      if ( !toFile.getParentFile().exists() ) {
         err ( "Cannot create directory " + toFile.getParentFile() );
         // copyStream, which would close the stream, is not reached on this path.
         try { is.close(); } catch ( IOException ex ) { /* failing already */ }
         return false;
      }

      // Testing: Make copy slower:
      String slowCopy = System.getProperty( "deps.slowcopy", "0" );
      // deps.slowcopy holds a delay in milliseconds before the copy; '0' or an unparsable value
      // means no delay.
      if ( slowCopy != null && slowCopy.equals( "0" ) == false ) {
         try {
            Thread.sleep( Long.parseLong( slowCopy ) );
         } catch ( Exception ex ) {
            // Just not make copy slower
         }
      }

      if ( !copyStream( is, toFile ) ) return false;

      // A download cut off before its announced length is no artifact:
      if ( length >= 0 && toFile.length() != length ) {
         err( "Incomplete download into " + toFile );
         toFile.delete();
         return false;
      }
      return true;
   }


   public void execute() {
      out( "\nDEPS dependecy resolver 0.7.0 (C) 1998-2020 depsmaker.example" );
      if ( usage ) {
         usage();
      } else {
         out( "(Set parameter usage=true for the a usage manual)" );
         out( "" );
      }

      // Read properties from prop files:
      initialize();

      // Home repo:
      Repo homeRepo = repos.get( order.get( 0 ) );

      // Eclipse classpath file:
      PrintWriter classpathWriter = null;
      // The classpath fragment is written only for a local home repository; otherwise the
      // parameter has no effect.
      if ( eclipseClasspathFile != null && homeRepo.isLocal() ) {
         eclipseClasspathFile.getParentFile().mkdirs();
         try {
            classpathWriter = new PrintWriter( eclipseClasspathFile );
            classpathWriter.println( "<!-- Generated by deps" );
            classpathWriter.println( "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );
            classpathWriter.println( "Begin of generated Entries.");
            classpathWriter.println( "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );
            classpathWriter.println( "-->" );
            classpathWriter.println( "" );
         } catch ( FileNotFoundException ex ) {
            throw new BuildException( "Cannot create classpath file for eclipse", ex );
         }
      }

      try {
         // Start refresh:
         if ( forceRefresh ) {
            Repo initialHomeRepo = homeRepo;
            // Refresh passes use ever longer tails of the order, starting at index size-2 down to
            // 1. Example with A, B, C, D: first C, D with home C, then B, C, D with home B; the
            // main pass then refreshes A. With two repositories no extra pass runs, and the last
            // repository is never a home.
            for ( int i = order.size() - 2; i > 0; i-- ) {
               List<String> partOrder = new ArrayList<String>();
               for ( int j = i; j < order.size(); j++ ) partOrder.add( order.get( j ) );

               homeRepo = repos.get( partOrder.get(0) );
               // initialHomeRepo keeps the real home, so shouldFetch judges artifact types the
               // same way in every pass; the null writer and null list mean no classpath entries
               // and no recorded failures.
               resolveImpl( null, partOrder, homeRepo, initialHomeRepo, null );
            }
         }

         // Go through all deps:
         homeRepo = repos.get( order.get( 0 ) );
         resolveImpl( classpathWriter, order, homeRepo, homeRepo, failedDependencies );
      } catch ( RuntimeException ex ) {
         // Close the classpath file when resolving fails, too:
         if ( classpathWriter != null ) classpathWriter.close();
         throw ex;
      }

      if ( classpathWriter != null ) {
         classpathWriter.println( "" );
         classpathWriter.println( "<!-- Generated by deps" );
         classpathWriter.println( "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );
         classpathWriter.println( "End of generated Entries.");
         classpathWriter.println( "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );
         classpathWriter.println( "-->" );
         classpathWriter.close();
      }

      try {
         // The finished line prints whether or not the build fails.
         if ( failedDependencies.size() > 0 ) {
            out( "Unresolved dependencies:" );
            for ( Dependency s : failedDependencies ) {
               out( "\t" + s.getFileName() );
            }
            throw new BuildException( failedDependencies.size() + " dependencies could not be resolved." );
         } else out( "All dependencies are resolved." );
      } finally {
         out( "DEPS finished. * * *\n" );
      }
   }


   /**
    * Resolves each dependency once; with concurrent set, each becomes a task on a pool of
    * 'threads' workers. Results come back in deps order either way.
    */
   private List<ResolveOneDependencyResult> resolveImpl ( PrintWriter classpathWriter, List<String> order, Repo homeRepo,
         Repo initialHomeRepo, List<Dependency> failedDependencies ) {

      if ( concurrent ) {
         ExecutorService pool = Executors.newFixedThreadPool( threads );
         try {
            List<Future<ResolveOneDependencyResult>> futures = deps.values()
                  .stream()
                  .map( dep -> pool.submit( () -> resolveOneDependency(classpathWriter, order, homeRepo, initialHomeRepo, failedDependencies, dep) ) )
                  .collect( Collectors.toList() );
            List<ResolveOneDependencyResult> results = new ArrayList<>();
            // get() waits in submission order, so the failure reported is the first in that order,
            // not the first in time.
            for ( Future<ResolveOneDependencyResult> future : futures ) results.add( future.get() );
            return results;
         } catch ( ExecutionException ex ) {
            // The worker's own BuildException, not the pool's wrapper:
            if ( ex.getCause() instanceof BuildException ) throw (BuildException) ex.getCause();
            throw new BuildException( ex.getCause() );
         } catch ( InterruptedException ex ) {
            throw new BuildException( ex );
         } finally {
            // Interrupts tasks still running after a failure and frees the pool's threads on
            // success.
            pool.shutdownNow();
         }
      }

      return deps.values()
            .stream()
            .map( dep -> resolveOneDependency(classpathWriter, order, homeRepo, initialHomeRepo, failedDependencies, dep) )
            .collect( Collectors.toList() );
   }


   /**
    * Any exception, a BuildException included, comes out wrapped in a new BuildException.
    */
   private ResolveOneDependencyResult resolveOneDependency(PrintWriter classpathWriter, List<String> order, Repo homeRepo, Repo initialHomeRepo,
                                                                 List<Dependency> failedDependencies, Dependency dep) {
      List<ResolveOneArtifactFromAllReposResult> results = new ArrayList<>();

      try {
         results = Arrays.stream(ArtifactType.values())
                         .filter( artifactType -> shouldFetch( artifactType, initialHomeRepo ) )
                         .map( artifactType -> resolveOneArtifactFromAllRepos(order, homeRepo, failedDependencies, dep, artifactType) )
                         .collect( Collectors.toList() );
         // The entry is written from homeRepo even when the library was not found; the failure
         // shows through failedDependencies.
         createClasspathEntry( classpathWriter, homeRepo, dep );

      } catch ( Exception ex ) {
         throw new BuildException( ex );
      }

      return new ResolveOneDependencyResult( results );
   }


   /**
    * Only a missing library marks the dependency as failed; missing sources or javadocs are
    * tolerated.
    */
   private ResolveOneArtifactFromAllReposResult resolveOneArtifactFromAllRepos(List<String> order, Repo homeRepo, List<Dependency> failedDependencies,
                                                                               Dependency dep, ArtifactType artifactType) {
      Iterator<String> it = order.iterator();

      // An empty order resolves nothing and records no failure.
      if ( it.hasNext() ) {
         Repo foundRepo = resolveOneArtifact(
                 dep, it, artifactType, deps, homeRepo );

         if ( foundRepo == null ) {
            if ( artifactType == ArtifactType.Library &&
                    failedDependencies != null ) {
               failedDependencies.add( dep );
            }
         }
      }

      return new ResolveOneArtifactFromAllReposResult();
   }


   private void usage() {
      out( "Usage manual for ant task 'ResolveDepedencies'" );
      out( "" );
      out( "" );

      out( "Parameters:" );
      out( "-----------" );
      out( "" );
      out( "usage=true ..................... Show this manual" );
      out( "verbose=true ................... Show more output" );
      out( "concurrent=true ................ Try concurrent downloads. Default: false." );
      out( "threads=n ...................... Number of concurrent downloads. Default 10." );
      out( "repoFile=<filename> ............ File containing repository definitions" );
      out( "depFile=<filename> ............. File containing dependency definitions" );
      out( "propertyFile=<filename> ........ File containing other properties" );
      out( "repoOrder=Repo1,Repo2,... ...... List of names of repositories in the order" );
      out( "                                 in which they are to be processed" );
      out( "fetchLibraries=true|false ...... Load libraries (jars)" );
      out( "fetchSources=true|false ........ Load sources for dependencies" );
      out( "fetchJavadocs=true|false ....... Load javadocs for dependencies" );
      out( "forceRefresh=true .............. Refresh files in all updateable repositories" );
      out( "" );

      out( "" );
      out( "Files:" );
      out( "------" );
      out( "" );
      out( "All 3 files (repoFile, depFile and propertyFile) can contain" );
      out( "repositories, dependencies or properties. They are treated" );
      out( "equally and exist only to separate the concerns." );
      out( "" );

      out( "" );
      out( "Variables:" );
      out( "----------" );
      out( "" );
      out( "To access system or ant variables use: ${variable.name}," );
      out( "for example ${user.home}. Variables may also be defined in the files," );
      out( "like this: variable=value." );
      out( "" );

      out( "" );
      out( "Repositories:" );
      out( "-------------" );
      out( "" );
      out( "To define local repository named 'mylibs', enter a line into the repoFile, like this:" );
      out( "repository.mylibs.location=file:${user.home}/mylibs" );
      out( "" );
      out( "To define remote repository, enter a line into the repoFile, like this:" );
      out( "repository.mavenCentral.location=http://repo1.maven.org/maven/" );
      out( "" );
      out( "Also the following properties can be defined for repos:" );
      out( "" );
      out( "repository.NAME.style=flat|maven|maven2 ........ Layout of repository" );
      out( "repository.NAME.writeable=true ................. Repository can be updated" );
      out( "repository.NAME.deletable=true ................. Old versions of dependencies will be deleted" );
      out( "repository.NAME.hasLibraries=true|false ........ Repository has libraries (jars)" );
      out( "repository.NAME.hasSources=true|false .......... Repository has sources" );
      out( "repository.NAME.hasJavadocs=true|false ......... Repository has javadocs" );
      out( "" );

      out( "" );
      out( "Dependencies:" );
      out( "-------------" );
      out( "" );
      out( "To define a dependency, enter a line into the depFile, like this:" );
      out( "" );
      out( "dependency.DEPENDENCY_NAME.version=VERSION" );
      out( "" );
      out( "Also the following properties can be defined for dependencies:" );
      out( "" );
      out( "dependency.DEPENDENCY_NAME.group=GROUP ......... Group of dependency, like 'jmock' for 'jmock-core'." );
      out( "dependency.DEPENDENCY_NAME.path=PATH ........... Path in maven repo, like 'wars' for 'flyer'." );
      out( "dependency.DEPENDENCY_NAME.artifact=FILENAME ... Artifact file name, like 'groovy-all' for 'groovy'." );
      out( "dependency.DEPENDENCY_NAME.extension=EXT ....... File extension, like 'war' for 'flyer'." );
      out( "" );
   }


   /**
    * An explicit fetch parameter wins; if it was never set, the type is fetched exactly when the
    * home repository's hasArtifactType is true for it. Any type other than Library and Source uses
    * fetchJavadocs.
    */
   private boolean shouldFetch( ArtifactType artifactType, Repo homeRepo ) {
      boolean fallback = homeRepo.hasArtifactType( artifactType );

      Boolean result;
      if ( artifactType == ArtifactType.Library )
         result = fetchLibraries;
      else if ( artifactType == ArtifactType.Source )
         result = fetchSources;
      else
         result = fetchJavadocs;

      if ( result != null ) return result;

      return fallback;
   }


   Repo getRepo( String name ) {
      return repos.get( name );
   }


   // Synchronized: concurrent workers each print one whole entry.
   private synchronized void createClasspathEntry(
      PrintWriter classpathWriter, Repo targetRepo, Dependency dep ) {

      // Without a writer, as in refresh passes, nothing is written. sourcepath appears only when
      // the source artifact exists, and the javadoc attribute only when the javadoc artifact
      // exists, which also chooses between the self-closing and the full element.
      if ( classpathWriter != null ) {
         String jar = "" + targetRepo.getLocation( dep, ArtifactType.Library );
         classpathWriter.print( "<classpathentry kind=\"lib\" " );
         classpathWriter.print( "path=\""+ jar + "\" " );
         if ( exists( targetRepo, dep, ArtifactType.Source ) ) {
            String source = "" + targetRepo.getLocation( dep, ArtifactType.Source );
            classpathWriter.print( "sourcepath=\""+ source + "\" " );
         }

         if ( exists( targetRepo, dep, ArtifactType.Javadoc ) ) {
            classpathWriter.println( ">" );
            String javadocs = "" + targetRepo.getLocation( dep, ArtifactType.Javadoc );
            classpathWriter.println( "  <attributes>" );
            classpathWriter.print( "    <attribute name=\"javadoc_location\"" );
            // A jar URL whose '!/' points at the archive root.
            classpathWriter.print( " value=\"jar:file:" + javadocs + "!/\"" );
            classpathWriter.println( " />" );
            classpathWriter.println( "  </attributes>" );
            classpathWriter.println( "</classpathentry>" );
         } else {
            classpathWriter.println( "/>" );
         }
      }
   }


   /**
    * Drops everything from the first '#' and trims, so '1.2 # note' becomes '1.2'; a value can
    * never contain '#'.
    */
   private static String cutComments( String value ) {
      if ( value.contains( "#" ) ) {
         value = value.substring( 0, value.indexOf( "#" ) );
         value = value.trim();
      }

      return value;
   }


   private void checkProjectProperties( Properties properties ) {
      for ( Map.Entry<Object,Object> entry : properties.entrySet() ) {
         String propName = (String) entry.getKey();
         String propValue = (String) entry.getValue();
         // Both markers anywhere in the string count, in either order.
         if ( ( propName.contains( "${" ) && propName.contains( "}" ) )
              || ( propValue.contains( "${" ) && propValue.contains( "}" ) ) )
            throw new BuildException(
               "Cannot resolve variables "
                  + propName + " or " + propValue );
      }
   }


   /**
    * Turns keys like dependency.NAME.version or repository.NAME.location, as the usage manual
    * shows them, into objects: the first key for a name creates it, each key sets one attribute.
    * Keys of other types, such as plain variables, are skipped.
    */
   private void collectProps(
      Properties properties, Map<String,Dependency> deps, Map<String,Repo> repos ) {

      for ( Map.Entry<Object,Object> entry : properties.entrySet() ) {
         String propertyName = (String) entry.getKey();
         String propertyValue = (String) entry.getValue();

         if ( !propertyName.equals("repos") ) {
            try {
               String type = StringUtils.beforeFirst( propertyName, "." );
               propertyName = StringUtils.afterFirstDot( propertyName );
               String name = StringUtils.beforeLast( propertyName, "." );
               String attribute = StringUtils.afterLastDot( propertyName );

               if ( type.equals( "dependency" ) || type.equals( "repository" ) ) {
                  if ( type.equals( "dependency" ) ) {                   
                     Dependency dep = deps.get( name );
                     if ( dep == null ) {
                        dep = new Dependency( name );
                        deps.put( name, dep );
                     }
                     // cutComments leaves an already stripped value unchanged.
                     dep.setValue( attribute, cutComments( propertyValue ) );
                  } else {
                     // Repo:
                     Repo repo = repos.get( name );
                     if ( repo == null ) {
                        repo = new Repo( name );
                        repos.put( name, repo );
                     }
                     repo.setValue( attribute, cutComments( propertyValue ) );
                  }
               }
            } catch ( NullPointerException ex ) {
               // A NullPointerException while splitting or storing an entry is reported as a
               // configuration problem with the cause attached.
               throw new BuildException( PROBLEM_IN_CONFIGURATION_PROPERTIES, ex );
            }
         }
      }
   }


   private void out( String line ) {
      System.out.println( line );
   }


   private void err( String line ) {
      System.err.println( line );
   }


   private void verbose( String line ) {
      if ( verbose )
         System.out.println(line);
   }


   public void setVerbose( boolean verbose ) {
      this.verbose = verbose;
   }
   

   /**
    * Returns the live synchronized list, not a copy.
    */
   List<Dependency> getFailedDeps() {
      return failedDependencies;
   }


   public void setEclipseClasspathFile( File eclipseClasspathFile ) {
      this.eclipseClasspathFile = eclipseClasspathFile;
   }


   /**
    * The field is a Boolean, so any call, even with false, replaces the home repository fallback
    * in shouldFetch.
    */
   public void setFetchLibraries ( boolean fetchLibraries ) {
      this.fetchLibraries = fetchLibraries;
   }

 
   public void setFetchSources ( boolean fetchSources ) {
      this.fetchSources = fetchSources;
   }


   public void setFetchJavadocs ( boolean fetchJavadocs ) {
      this.fetchJavadocs = fetchJavadocs;
   }


   public String getRepoOrder() {
      return repoOrder;
   }


   public void setRepoOrder( String repoOrder ) {
      this.repoOrder = repoOrder;
   }


   public void setForceRefresh ( boolean force ) {
      this.forceRefresh = force;
   }


   public void setUsage ( boolean usage ) {
      this.usage = usage;
   }


   public void setConcurrent ( boolean concurrent ) {
      this.concurrent = concurrent;
   }


   public void setThreads ( int threads ) {
      this.threads = threads;
   }


   /**
    * Only getOption reads the stored value; the parameter otherwise has no effect.
    */
   public void setOption ( String option ) {
      this.option = option;
      out( "Property 'option' is no longer supported."
         + " Please use 'verbose' property." );
   }


   public String getOption( ) {
      return option;
   }

   /**
    * resolveImpl returns one of these per dependency, in deps order.
    */
   private class ResolveOneDependencyResult {

      private final List<ResolveOneArtifactFromAllReposResult> results;

      public ResolveOneDependencyResult ( List<ResolveOneArtifactFromAllReposResult> results ) {
         this.results = results;
      }
   }

   private class ResolveOneArtifactFromAllReposResult {

   }

   public boolean isTrustAllSSLHosts() {
       return trustAllSSLHosts;
   }

   public void setTrustAllSSLHosts(boolean trustAllSSLHosts) {
       this.trustAllSSLHosts = trustAllSSLHosts;
   }

}
