/*
 * Tests one manager, built once through TrManagerFactory with output on, a temporary log directory
 * and process name "test", shared by every test. Each test sets the shop scope's specification
 * itself and writes to its own destination name, so each file holds only that test's records. The
 * tests cover writing and reading back, levels, the listing of definitions and rejected input.
 */
package com.ibm.ws.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.wsspi.trace.TrContext;
import com.ibm.wsspi.trace.TrManager;
import com.ibm.wsspi.trace.TrManagerFactory;
import com.ibm.wsspi.trace.TrRecordDescriptor;
import com.ibm.wsspi.trace.TrRecordReader;
import com.ibm.wsspi.trace.TrRecordState;
import com.ibm.wsspi.trace.TrScope;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//The trace manager as TrManagerFactory builds it, with output to a temporary log directory.
public class TrManagerTest
{
  /**
   * A class rule, so the folder lasts through all the tests and is removed after them.
   */
  @ClassRule
  public static TemporaryFolder logDir = new TemporaryFolder();

  private static TrManager mgr;
  private static TrScope scope;
  private static TrRecordDescriptor order;
  private static TrRecordDescriptor refund;

  @BeforeClass
  public static void start() throws Exception
  {
    // Set before getTrManager: TrSystemEnvironment reads the properties in its constructor and the
    // factory builds its manager once.
    System.setProperty("com.ibm.ws.trace.output", "true");
    System.setProperty("com.ibm.ws.trace.dir", logDir.getRoot().getPath());
    System.setProperty("com.ibm.ws.trace.process", "test");
    mgr = TrManagerFactory.getTrManager();
    mgr.configure("<trace><group name='shop'>"
        + "<record name='order'><field name='item'/><field name='count' type='long'/></record>"
        + "<record name='refund'><field name='item'/></record>"
        + "</group></trace>");
    // The scope must exist before setTrace, which throws for an unknown scope.
    scope = mgr.getScope("shop", true);
    // Looked up after configure; before it these paths would give the null descriptor.
    order = mgr.findRecordDescriptor("shop.order");
    refund = mgr.findRecordDescriptor("shop.refund");
  }

  //The records of a destination's file: "path [fields]" each.
  private static List<String> read(String dest) throws Exception
  {
    // The file is <logDir>/test.<dest>.trc.
    File file = ((TrManagerImpl) mgr).getDestination(dest).getFile();
    List<String> records = new ArrayList<String>();
    try (TrRecordReader r = mgr.getRecordReader(file.getPath())) {
      while (r.next()) {
        records.add(r.getPath() + " " + Arrays.toString(r.getFields()));
      }
    }
    return records;
  }

  private static void writeOrder(TrContext ctx, String item, long count)
  {
    TrRecordState rs = ctx.beginRecord(order);
    assertNotNull(rs);
    // add returns the context, so calls chain; the long count reads back as 3.
    ctx.add(item).add(count).endRecord(rs);
  }

  // ---- writing and reading back

  @Test
  public void recordsOfTwoKindsAreReadBackInOrder() throws Exception
  {
    // "shop.*" enables both records at level 1, writing to test.both.trc.
    mgr.setTrace("shop", "shop.*=1", "dest=both");
    TrContext ctx = mgr.obtainContext(scope);
    // The caller's context shows up as a trace.id record [req-1] after the file's header.
    ctx.setCallersContext("req-1");
    writeOrder(ctx, "pen", 3);
    TrRecordState rs = ctx.beginRecord(refund);
    ctx.add((String) null).endRecord(rs);
    ctx.write();
    // Records written after write() follow the earlier ones in the same file, with no second
    // trace.id.
    writeOrder(ctx, "cap", 1);
    // Writes the rest and waits for the logger, so the file is complete before it is read.
    ctx.release(true, true);

    // trace.file, holding the file's path, is written first, when the destination opens its file.
    assertEquals(Arrays.asList(
        "trace.file [" + ((TrManagerImpl) mgr).getDestination("both").getFile().getPath() + "]",
        "trace.id [req-1]",
        "shop.order [pen, 3]",
        "shop.refund [null]",
        "shop.order [cap, 1]"), read("both"));
  }

  @Test
  public void readerGivesDescriptorsAndMarksTheFrameworksRecords() throws Exception
  {
    // A pattern with no level means level 0, which counts as on.
    mgr.setTrace("shop", "shop.order", "dest=desc");
    TrContext ctx = mgr.obtainContext(scope);
    writeOrder(ctx, "pen", 1);
    ctx.release(true, true);

    File file = ((TrManagerImpl) mgr).getDestination("desc").getFile();
    try (TrRecordReader r = mgr.getRecordReader(file.getPath())) {
      assertTrue(r.next());
      // The first record is trace.file, one of the framework's own; no trace.id follows, as no
      // caller's context was set.
      assertTrue(mgr.isTraceRecordDescriptor(r.getRecordDescriptor()));
      assertTrue(r.next());
      assertSame(order, r.getRecordDescriptor());
      assertTrue(r.getTime() > 0);
      assertFalse(r.next());
    }
  }

  @Test
  public void recordThatIsOffWritesNothing() throws Exception
  {
    // Level 0 enables shop.order; refund matches no entry, so it is off (-1) and beginRecord gives
    // null.
    mgr.setTrace("shop", "shop.order=0", "dest=off");
    TrContext ctx = mgr.obtainContext(scope);
    assertNull(ctx.beginRecord(refund));
    // Values added while no record is begun do not appear in the file: it holds just the header
    // and the order.
    ctx.add("ignored").add(5);
    writeOrder(ctx, "pen", 2);
    ctx.release(true, true);
    assertEquals(2, read("off").size());
    assertEquals("shop.order [pen, 2]", read("off").get(1));

    // "off" clears the specification, so nothing is written and the file is never opened.
    mgr.setTrace("shop", "off", "dest=none");
    ctx = mgr.obtainContext(scope);
    assertNull(ctx.beginRecord(order));
    ctx.release(true, true);
    assertFalse(((TrManagerImpl) mgr).getDestination("none").getFile().exists());
  }

  // ---- levels

  @Test
  public void levelsFollowTheScopesSpecification() throws Exception
  {
    // Obtained before setTrace, yet its levels follow each later change of the scope's
    // specification.
    TrContext ctx = mgr.obtainContext(scope);
    // The last matching entry wins: shop=2 matches both records, then shop.refund=off turns refund
    // off.
    mgr.setTrace("shop", "shop=2:shop.refund=off", null);
    assertEquals(2, ctx.getTraceLevel(order));
    assertEquals(-1, ctx.getTraceLevel(refund));

    // "*" gives 7 to both, then shop.order=500 overrides it for order; trace.id stays -1 because
    // specifications never enable the framework's own records.
    mgr.setTrace("shop", "*=7:shop.order=500", null);
    assertEquals(500, ctx.getTraceLevel(order));
    assertEquals(7, ctx.getTraceLevel(refund));
    assertEquals(-1, ctx.getTraceLevel(mgr.findRecordDescriptor("trace.id")));

    mgr.setTrace("shop", "off", null);
    assertEquals(-1, ctx.getTraceLevel(order));
    assertNull(ctx.beginRecord(order));
    // Releases without writing.
    ctx.release(false, false);
  }

  @Test
  public void contextForATraceIdIsDisabledWhileTheScopeIsOff() throws Exception
  {
    // An empty specification switches the scope off, like "off".
    mgr.setTrace("shop", "", null);
    TrContext ctx = mgr.obtainContext(scope, "id");
    assertNull(ctx.beginRecord(order));
    ctx.release(true, false);

    // A new context for the same trace ID sees the new specification.
    mgr.setTrace("shop", "shop.order=3", null);
    ctx = mgr.obtainContext(scope, "id");
    assertEquals(3, ctx.getTraceLevel(order));
    ctx.release(false, false);
  }

  // ---- definitions

  @Test
  public void traceInfoListsTheTree()
  {
    // Each level indents two spaces; count is long from its type attribute, item is string by
    // default.
    assertEquals("group shop\n"
        + "  record order\n    field item string\n    field count long\n"
        + "  record refund\n    field item string\n", mgr.getTraceInfo("shop"));
    // The built-in slow record sits under sip.message, so it and its fields are indented four and
    // six spaces.
    assertTrue(mgr.getAllTraceInfo().contains("    record slow\n      field elapsed long\n"));
  }

  @Test
  public void builtInRecordsAreDefined()
  {
    // These come from the built-in records.xml the factory loads.
    for (String name : new String[] {"arrival", "departure", "drop", "reject", "slow", "retransmission", "suspend"}) {
      assertEquals("sip.message." + name, mgr.findRecordDescriptor("sip.message." + name).getPath());
    }
  }

  // ---- error paths

  @Test(expected = IllegalArgumentException.class)
  public void setTraceOnUnknownScopeThrows() throws Exception
  {
    mgr.setTrace("nosuch", "*", null);
  }

  @Test
  public void unknownRecordPathGivesTheNullDescriptor() throws Exception
  {
    TrRecordDescriptor unknown = mgr.findRecordDescriptor("shop.nosuch");
    // An unknown path and a group's path both give the same null descriptor.
    assertEquals("___null___", unknown.getPath());
    assertSame(unknown, mgr.findRecordDescriptor("shop"));

    mgr.setTrace("shop", "*", null);
    TrContext ctx = mgr.obtainContext(scope);
    // Even with "*" the null descriptor stays off, since only records defined in the manager get a
    // level.
    assertEquals(-1, ctx.getTraceLevel(unknown));
    assertNull(ctx.beginRecord(unknown));
    ctx.release(false, false);
  }

  @Test
  public void badSpecificationsAreRejected() throws Exception
  {
    // A bad level, an empty pattern and an unknown option each make TrSpec throw
    // IllegalArgumentException.
    for (String[] bad : new String[][] {{"shop=high", null}, {"=1", null}, {"shop", "color=red"}}) {
      try {
        mgr.setTrace("shop", bad[0], bad[1]);
        // AssertionError is not an IllegalArgumentException, so it escapes the catch and fails the
        // test.
        throw new AssertionError("accepted " + Arrays.toString(bad));
      }
      catch (IllegalArgumentException expected) {
      }
    }
  }
}
