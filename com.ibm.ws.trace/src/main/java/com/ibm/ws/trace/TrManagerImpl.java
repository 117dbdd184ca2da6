/*
 * Keeps the registries and pools for a trace system. These are named groups, record and field
 * descriptors keyed by path, scopes and destinations keyed by name, and reusable contexts, buffers
 * and blocks. The constructor builds the root group and a placeholder descriptor, then loads the
 * object cache from the given stream and starts the logger when output is enabled. It then
 * resolves the "trace.file" and "trace.id" descriptors and finally lets the environment configure
 * the finished manager. Name, scope, destination, context and registry access synchronize on the
 * manager, while the buffer and block pools lock their own stacks.
 */
package com.ibm.ws.trace;

import com.ibm.wsspi.trace.TrContext;
import com.ibm.wsspi.trace.TrEnvironment;
import com.ibm.wsspi.trace.TrGroup;
import com.ibm.wsspi.trace.TrManager;
import com.ibm.wsspi.trace.TrRecordDescriptor;
import com.ibm.wsspi.trace.TrRecordReader;
import com.ibm.wsspi.trace.TrScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class TrManagerImpl
    implements TrManager
{
  /**
   * Upper bound on idle buffers kept for reuse, read once at class load with a default of 1000. A
   * non-numeric property value makes parseInt throw during class initialization.
   */
  private final static int MAX_BUFFERS =
    Integer.parseInt(System.getProperty("trace.buffer.maxBuffers", "1000"));

  /**
   * Upper bound on idle blocks kept for reuse, read the same way with a default of 200.
   */
  private final static int MAX_BLOCKS =
    Integer.parseInt(System.getProperty("trace.buffer.maxBlocks", "200"));

  private TrEnvironment env;

  private ObjectCache objectCache;

  private final Map<String, TrDestination> destinations = new HashMap<String, TrDestination>();
  private final Map<String, TrScopeImpl> scopes = new HashMap<String, TrScopeImpl>();
  /**
   * Every group, record and field descriptor, keyed by full path. getName with a factory is what
   * adds entries, so a path maps to one object of one class.
   */
  private final Map<String, TrNameImpl> nameMap = new HashMap<String, TrNameImpl>();
  private final Stack<TrContextImpl> contextPool = new Stack<TrContextImpl>();
  /**
   * Record descriptors in registration order. A descriptor's position here is the index
   * registerRecordDescriptor returned for it.
   */
  private final ArrayList<TrRecordDescriptorImpl> recordRegistry = new ArrayList<TrRecordDescriptorImpl>();
  private final Stack<Buffer> bufferCache = new Stack<Buffer>();
  private final Stack<Buffer.Block> blockCache = new Stack<Buffer.Block>();

  private TrGroupImpl rootGroup;
  /**
   * Returned by findRecordDescriptor when a lookup fails, so callers still receive a non-null
   * descriptor.
   */
  private TrRecordDescriptorImpl nullRecordDescriptor;
  private TrRecordDescriptor fileRecordDescriptor;
  private TrRecordDescriptor idRecordDescriptor;
  private TrRecordDescriptor[] traceRecordDescriptors;
  /**
   * Shared context for scopes with no spec for a trace ID. putContext never pools it.
   */
  private TrContext traceDisabledContext;

  private TraceXmlParser traceXmlParser;
  private TrLoggerImpl logger;

  public TrManagerImpl(TrEnvironment env, InputStream is )
  {
    try {
      this.env = env;

      if (env.enableOutput()) {
        //make sure the log directory exists
        File logDirectory = env.getLogDirectory();
        logDirectory.mkdirs();
      }

      //Register group
      rootGroup = new TrGroupImpl(null, this);
      nullRecordDescriptor = new TrRecordDescriptorImpl("___null___", this);

      traceXmlParser = new TraceXmlParser(this);

      objectCache = new ObjectCache(this);
      objectCache.init(is);

      if (env.enableOutput()) {
        //start the logger whenever output is enabled
        logger = new TrLoggerImpl(this);
        logger.start();
      }

      //Initialize some records for future use
      traceDisabledContext = getContext();
      // Looked up after the object cache is initialized. A missing or wrong-kind name yields
      // nullRecordDescriptor instead of aborting construction.
      fileRecordDescriptor = findRecordDescriptor("trace.file");
      idRecordDescriptor = findRecordDescriptor("trace.id");
      traceRecordDescriptors = new TrRecordDescriptor[]{
          fileRecordDescriptor,
          idRecordDescriptor
      };

      //let the environment apply its own configuration
      env.configure(this);
    }
    catch (RuntimeException xx) {
      throw xx;
    }
    catch (Exception xx) {
      // Checked exceptions are wrapped so the constructor declares none, while runtime exceptions
      // propagate unchanged.
      throw new RuntimeException(xx);
    }
  }

  public TrEnvironment getEnv()
  {
    return env;
  }

  public ObjectCache getObjectCache()
  {
    return objectCache;
  }

  public TraceXmlParser getTraceXmlParser()
  {
    if (traceXmlParser == null) {
      throw new IllegalStateException("not yet initialized");
    }
    return traceXmlParser;
  }

  public void configure(File cfgFile) throws Exception
  {
    InputStream is = new FileInputStream(cfgFile);
    traceXmlParser.parse(is, cfgFile.getPath());
  }

  /**
   * Reads the whole stream into bytes and parses it. It stores the result in the object cache only
   * when output is enabled. Any exception is printed to standard output and swallowed, so the
   * caller sees no failure.
   */
  protected void parseXml(InputStream is, String path)
  {
    if (env.isDebugEnabled()) {
      env.debug("parseXml " + path);
    }

    try {
      TraceXml xml = new TraceXml(path, Util.toBytes(is));
      xml.parse(traceXmlParser);

      if (env.enableOutput()) {
        objectCache.storeObject(xml, true);
      }
    }
    catch (Exception xx) {
      xx.printStackTrace(System.out);
    }
  }

  public TrRecordReader getRecordReader(String path) throws Exception
  {
    return new TrRecordReaderImpl(path, this);
  }

  public TrRecordReader getRecordReader(InputStream is) throws Exception
  {
    return new TrRecordReaderImpl(is, this);
  }

  /**
   * Creates a destination the first time a name is asked for, and returns that same instance on
   * later calls.
   */
  public synchronized TrDestination getDestination(String name)
  {
    TrDestination d = destinations.get(name);

    if (d == null) {
      d = new TrDestination(name, this);
      destinations.put(name, d);
    }

    return d;
  }

  public TrLoggerImpl getLogger()
  {
    return logger;
  }

  /**
   * Returns the registered scope, creates and registers one only when createOkay is true, and
   * otherwise returns null. setTrace relies on that null. If creation throws, the error goes to
   * Main and the unregistered TrScopeImpl.NULL is returned.
   */
  public synchronized TrScope getScope(String name, boolean createOkay)
  {
    try {
      TrScopeImpl result = scopes.get(name);

      if (result != null) {
        return result;
      }

      if (createOkay) {
        result = new TrScopeImpl(name, this);
        result.setBooleanExpressionFactory(Main.getEnv().getBooleanExpressionFactory(name));
        scopes.put(name, result);
      }

      return result;
    }
    catch (Exception x) {
      Main.reportException(x);
      return TrScopeImpl.NULL;
    }
  }

  public TrGroup getRootGroup()
  {
    return rootGroup;
  }

  /**
   * Asks the scope for the spec that applies to traceID. A null spec means tracing is off, and the
   * shared disabled context is returned without touching the pool. Otherwise a pooled or new
   * context is initialized with the scope and given that spec.
   */
  public TrContext obtainContext(TrScope scope, Object traceID)
  {
    TrScopeImpl scopeImpl = (TrScopeImpl) scope;

    if (env.isDebugEnabled()) {
      env.debug("obtainContext: " + scopeImpl);
    }

    TrSpec spec = scopeImpl.getTraceSpec(traceID);

    if (spec == null) {
      if (env.isDebugEnabled()) {
        env.debug("obtainContext-->traceDisabledContext=" + traceDisabledContext);
      }
      return traceDisabledContext;
    }

    TrContextImpl ctx = getContext();
    ctx.init(scope);

    ctx.setTraceSpec(spec);

    if (env.isDebugEnabled()) {
      env.debug("obtainContext-->ctx=" + ctx);
    }
    return ctx;
  }

  /**
   * Unlike the traceID overload, this never returns the disabled context and sets no spec itself.
   */
  public TrContext obtainContext(TrScope scope)
  {
    TrContextImpl ctx = getContext();

    ctx.init(scope);

    return ctx;
  }

  protected synchronized TrContextImpl getContext()
  {
    // Reuses the most recently released context, or builds a new one when the pool is empty.
    return contextPool.empty() ? new TrContextImpl(this) : contextPool.pop();
  }

  protected synchronized void putContext(TrContextImpl ctx)
  {
    // Identity check that keeps the shared disabled context out of the pool, so getContext never
    // reinitializes it for some scope.
    if (ctx != traceDisabledContext) {
      contextPool.push(ctx);
    }
  }

  public String getAllTraceInfo()
  {
    // Integer.MAX_VALUE as depth in effect puts no limit on how far the tree is described.
    return getAllTraceInfo(Integer.MAX_VALUE);
  }

  public String getAllTraceInfo(int depth)
  {
    return getTraceInfo((TrNameImpl) getRootGroup(), depth);
  }

  public String getTraceInfo(String path)
  {
    return getTraceInfo(path, Integer.MAX_VALUE);
  }

  public String getTraceInfo(String path, int depth)
  {
    // findName throws IllegalArgumentException when no name is registered at path, and it never
    // creates one.
    return getTraceInfo(findName(path, "group, record, or field"), depth);
  }

  private String getTraceInfo(TrNameImpl name, int depth)
  {
    StringBuffer sb = new StringBuffer();
    // Description starts at level 0 of the given name.
    name.addTraceInfo(0, depth, sb);
    return sb.toString();
  }

  public void setTrace(String scopePath, String extendedSpecification, String options)
      throws Exception
  {
    // createOkay is false, so setTrace only changes existing scopes and rejects unknown paths.
    TrScopeImpl scope = (TrScopeImpl) getScope(scopePath, false);

    if (scope == null) {
      throw new IllegalArgumentException("unknown scope: '" + scopePath + "'");
    }

    scope.setTraceSpec(extendedSpecification, options);
  }

  /**
   * Lookup only, never creation. Failures are reported through Main and produce
   * nullRecordDescriptor, so callers should not assume a found descriptor.
   */
  public TrRecordDescriptor findRecordDescriptor(String path)
  {
    try {
      TrNameImpl name = findName(path, "record");

      if (!(name instanceof TrRecordDescriptor)) {
        throw new IllegalArgumentException("'" + path +
                                           "' is not a record descriptor: " + name);
      }

      return (TrRecordDescriptor) name;
    }
    catch (Exception x) {
      Main.reportException(x);
      return nullRecordDescriptor;
    }
  }

  public TrGroupImpl getGroup(String parentPath, String name)
  {
    return getGroup(Util.makePath(parentPath, name));
  }

  /**
   * Gets or creates the group at path. getName throws if the path is already bound to another kind
   * of name.
   */
  public TrGroupImpl getGroup(String path)
  {
    TrNameImpl name = getName(path, TrNameFactory.Group);

    if (name instanceof TrGroupImpl) {
      return (TrGroupImpl) name;
    }

    throw new IllegalArgumentException("'" + path + "' does not reference a group");
  }

  public TrRecordDescriptorImpl getRecordDescriptor(String parentPath, String name)
  {
    return getRecordDescriptor(Util.makePath(parentPath, name));
  }

  public TrRecordDescriptorImpl getRecordDescriptor(String path)
  {
    TrNameImpl name = getName(path, TrNameFactory.RecordDescriptor);

    if (name instanceof TrRecordDescriptorImpl) {
      return (TrRecordDescriptorImpl) name;
    }

    throw new IllegalArgumentException("'" + path + "' does not reference a record");
  }

  public TrFieldDescriptorImpl getFieldDescriptor(String parentPath, String name)
  {
    return getFieldDescriptor(Util.makePath(parentPath, name));
  }

  public TrFieldDescriptorImpl getFieldDescriptor(String path)
  {
    TrNameImpl name = getName(path, TrNameFactory.FieldDescriptor);

    if (name instanceof TrFieldDescriptorImpl) {
      return (TrFieldDescriptorImpl) name;
    }

    throw new IllegalArgumentException("'" + path + "' does not reference a record");
  }

  public void configure(String xml) throws Exception
  {
    traceXmlParser.parse(xml);
  }

  ////////////////////////////////////////////////////////////
  //Internal Methods
  ////////////////////////////////////////////////////////////

  protected synchronized TrNameImpl getName(String path)
  {
    return nameMap.get(path);
  }

  protected TrNameImpl findName(String path, String type)
  {
    TrNameImpl result = getName(path);

    if (result == null) {
      throw new IllegalArgumentException("unknown " + type + " name: '" + path + "'");
    }

    return result;
  }

  /**
   * Get-or-create under the manager lock, so concurrent callers for one path share a single
   * object. The class check is exact equality, so even a subclass instance at the path counts as a
   * mismatch.
   */
  protected synchronized TrNameImpl getName(String path, TrNameFactory nameFact)
  {
    TrNameImpl result = nameMap.get(path);

    if (result == null) {
      result = nameFact.createName(path, this);
      nameMap.put(path, result);
    }
    else if (result.getClass() != nameFact.getNameClass()) {
      throw new IllegalArgumentException("'" + path + "' references a '" +
          TrNameFactory.objectToName(result) + "' but is expecting a '"
          + nameFact.getName() + "'");
    }

    return result;
  }

  /**
   * The index is the list size before adding, so the first registration gets 0 and the third gets
   * 2. The lock keeps two registrations from sharing an index, and registering one descriptor
   * twice gives it two indexes.
   */
  protected synchronized int registerRecordDescriptor(TrRecordDescriptorImpl rdi)
  {
    int index = recordRegistry.size();
    recordRegistry.add(rdi);

    if (env.isDebugEnabled()) {
      env.debug("registerRecordDescriptor rd=" + rdi.getPath() + ", index=" + index);
    }

    return index;
  }

  protected synchronized TrRecordDescriptorImpl getRecordDescriptor(int index)
  {
    // Throws IndexOutOfBoundsException for any index registerRecordDescriptor has not returned.
    return recordRegistry.get(index);
  }

  ////////////////////////////////////////////////////////////
  //Buffer Cache Stuff
  ////////////////////////////////////////////////////////////

  public Buffer obtainBuffer()
  {
    Buffer result = null;

    // Only the pop is locked. When the pool is empty, a new Buffer is built outside the lock.
    synchronized (bufferCache) {
      if (!bufferCache.isEmpty()) {
        result = bufferCache.pop();
      }
    }

    if (result == null) {
      result = new Buffer(this);
    }

    return result;
  }

  protected void release(Buffer buf)
  {
    //only cache up to MAX_BUFFERS buffers
    synchronized (bufferCache) {
      // Buffers beyond the limit are dropped for the garbage collector, and kept ones are pushed
      // without a reset here.
      if (bufferCache.size() < MAX_BUFFERS) {
        bufferCache.push(buf);
      }
    }
  }

  protected Buffer.Block obtainBufferBlock()
  {
    Buffer.Block result = null;

    synchronized (blockCache) {
      if (!blockCache.isEmpty()) {
        result = blockCache.pop();
      }
    }

    if (result == null) {
      result = new Buffer.Block(this);
    }

    return result;
  }

  protected void release(Buffer.Block block)
  {
    //only cache up to MAX_BLOCKS blocks
    synchronized (blockCache) {
      if (blockCache.size() < MAX_BLOCKS) {
        // Only kept blocks are reset, so obtainBufferBlock hands out pooled blocks already reset.
        block.reset();
        blockCache.push(block);
      }
    }
  }

  //////////////////////////////////////////
  // Various per constant record handling
  //////////////////////////////////////////

  protected TrRecordDescriptor getFileRecordDescriptor()
  {
    return fileRecordDescriptor;
  }

  protected TrRecordDescriptor getIdRecordDescriptor()
  {
    return idRecordDescriptor;
  }

  public boolean isTraceRecordDescriptor(TrRecordDescriptor rd)
  {
    // just compare references since the set of records is small
    for (TrRecordDescriptor _rd : traceRecordDescriptors) {
      if (_rd == rd) {
        return true;
      }
    }

    return false;
  }
}
