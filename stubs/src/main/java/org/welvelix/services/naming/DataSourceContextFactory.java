/*
 * Stand-in for the host's JNDI: a minimal initial context that gives the portal's datasources, nothing more.
 */
package org.welvelix.services.naming;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * The initial context of the host (named in {@code jndi.properties}): it binds the portal's datasources, both on
 * the one HSQLDB database, in MVCC mode. The database is kept in the folder that the system property
 * {@value #DATA_FOLDER} names, else in memory.
 */
public class DataSourceContextFactory implements InitialContextFactory {

  /** The system property that names the folder of the database's files. */
  public static final String      DATA_FOLDER = "social.data.folder";

  /** The datasource of the organization store, then the one of the JPA service. */
  private static final Set<String> NAMES       = Set.of("java:/comp/env/exo-idm_portal",
                                                        "java:/comp/env/exo-jpa_portal");

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) { // NOSONAR the signature is the JNDI one
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
                                            new Class<?>[] { Context.class },
                                            (proxy, method, args) -> switch (method.getName()) {
                                              case "lookup" -> lookup(String.valueOf(args[0]));
                                              case "close" -> null;
                                              // Any other method, such as bind or list, throws
                                              // OperationNotSupportedException, where a full JNDI
                                              // context carries it out.
                                              default -> throw new OperationNotSupportedException(method.getName());
                                            });
  }

  private static JDBCDataSource lookup(String name) throws NameNotFoundException {
    if (!NAMES.contains(name)) {
      throw new NameNotFoundException(name);
    }
    String folder = System.getProperty(DATA_FOLDER);
    // A committed transaction is written to the files at once, so that a stopped process loses none
    String database = folder == null ? "mem:social"
                                     : "file:" + Path.of(folder, "social") + ";hsqldb.write_delay=false";
    JDBCDataSource dataSource = new JDBCDataSource();
    dataSource.setUrl("jdbc:hsqldb:" + database + ";hsqldb.tx=mvcc");
    dataSource.setUser("SA");
    dataSource.setPassword("");
    return dataSource;
  }

}
