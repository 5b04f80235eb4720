/*
 * Serves a JSON snapshot of JMX values for console monitoring. jmxItems builds a map from output
 * key to a query string of the form "objectName|attribute", with a sub-field for composite
 * attributes. The map covers fixed JVM MBeans, a fixed set of metrics-registry names, and
 * per-connection metrics for each messaging queue whose PID name starts with "WD/AMI-".
 * JmxReader.read resolves the map into values. process adds the query time, a build identifier and
 * a generation timestamp, then stores the map as the JSON response. getResponseMessages copies the
 * response text into the JspMessage body with a JSON content type.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.ui.shared.msg.api.JmxStatusMsg;
import ch.garlevan.oss.slicedbread.MessagingConsole;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.containers.QueueInfo;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.JmxReader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns some data from JMX in json format
 * for console monitoring
 */
public class JmxStatusProcessor extends BaseApiProcessor {
  /**
   * Chooses which set of attribute keys jmxGet adds for a metric name.
   */
  enum BeanType { TIMER, METER, GAUGE, HISTO};

  private static final Logger logger = LoggerFactory.getLogger(JmxStatusProcessor.class);

  public TpfMsg getResponseMsg() {
    return request;
  }

  public ProcessorNeeds getNeeds() {
    return processorWithDbNoSession();
  }

  public void setMessage(TpfMsg msg) {
    request = (JmxStatusMsg) msg;
  }

  JmxStatusMsg request = null;
  String responseType = "";
  /**
   * Never assigned in this class, so getResponseMessages always copies an empty file name.
   */
  String fileName = "";

  /**
   * metrics:name=\"*.msg-in\"|Count
   * metrics:name=\"*.msg-in\"|MeanRate
   * metrics:name=\"*.msg-in\"|OneMinuteRate
   * metrics:name=\"*.msg-in\"|50thPercentile
   * metrics:name=\"*.msg-in\"|99thPercentile
   * metrics:name=\"*.msg-in\"|Max
   * metrics:name=\"*.msg-in\"|Min
   *
   */
  @Override
  public void process() throws TpfGwtException {

    // The measured time covers building the query map as well as the JMX read.
    final long started = System.currentTimeMillis();

    Map<String,String> jmxRequest = jmxItems();
    Map<String,String> temp = JmxReader.read(jmxRequest);
    long elapsed = System.currentTimeMillis() - started;
    // These keys are added after the read, so they sit in the response beside the JMX values; a
    // JMX key with the same name would be overwritten.
    temp.put("jmx_query_ms", Long.toString(elapsed));
    // A fixed build identifier string, reported as-is.
    temp.put("wombat_version", "25.02.5/38 - 2026.10.22-10:34 - 6735b6ff47d@rel_25_02_m");
    temp.put("generatedOn", new Date().toString());

    setResponseJsonOK(temp);
  }

  private Map<String,String> jmxItems() {
    Map<String,String> ret = new HashMap<>();
    // Each key becomes a JSON field name. Each value is an MBean object name and attribute,
    // separated by '|'. Composite attributes such as HeapMemoryUsage add a third part naming the
    // field.
    ret.put("jvm_heap_used", "java.lang:type=Memory|HeapMemoryUsage|used");
    ret.put("jvm_heap_max", "java.lang:type=Memory|HeapMemoryUsage|max");
    ret.put("jvm_nonheap_used", "java.lang:type=Memory|NonHeapMemoryUsage|used");
    ret.put("jvm_nonheap_max", "java.lang:type=Memory|NonHeapMemoryUsage|max");
    ret.put("jvm_code_cache", "java.lang:type=MemoryPool,name=Code Cache|Usage|used");
    ret.put("jvm_daemon_threads", "java.lang:type=Threading|DaemonThreadCount");
    ret.put("jvm_loaded_classes", "java.lang:type=ClassLoading|LoadedClassCount");
    ret.put("jvm_unloaded_classes", "java.lang:type=ClassLoading|UnloadedClassCount");
    ret.put("jvm_cpu_load", "java.lang:type=OperatingSystem|ProcessCpuLoad");
    ret.put("jvm_thread_count", "java.lang:type=Threading|ThreadCount");
    ret.put("jvm_total_compilation_time", "java.lang:type=Compilation|TotalCompilationTime");

    // Each jmxGet call adds several "<name>:<suffix>" keys to a HashMap, so asking for a name
    // again only rewrites the same keys.
    jmxGet(ret, "wombat.all.msg-in", BeanType.TIMER);

    // Watch dog
    jmxGet(ret, "wd-hlp.autorun", BeanType.TIMER);
    jmxGet(ret, "wd-hlp.email", BeanType.TIMER);
    jmxGet(ret, "wd-hlp.http", BeanType.TIMER);
    jmxGet(ret, "wd-log.cycles", BeanType.TIMER);
    jmxGet(ret, "wd-log.n_logs", BeanType.METER);

    jmxGet(ret, "wombat.all.brain", BeanType.TIMER);
    jmxGet(ret, "wombat.all.msg-in", BeanType.TIMER);
    jmxGet(ret, "wombat.all.runafter", BeanType.TIMER);
    jmxGet(ret, "wombat.brain.brain", BeanType.TIMER);
    jmxGet(ret, "wombat.brain.calls", BeanType.TIMER);
    jmxGet(ret, "wombat.brain.reschedule", BeanType.TIMER);
    jmxGet(ret, "wombat.brain.runs", BeanType.TIMER);
    jmxGet(ret, "wombat.refill.new", BeanType.TIMER);
    jmxGet(ret, "wombat.refill.retry", BeanType.TIMER);
    jmxGet(ret, "wombat.refill.blacklist", BeanType.TIMER);
    jmxGet(ret, "wombat.hibernate.commit", BeanType.TIMER);
    jmxGet(ret, "wombat.hibernate.evict", BeanType.TIMER);
    jmxGet(ret, "wombat.hibernate.flush", BeanType.TIMER);
    jmxGet(ret, "wombat.hibernate.openconnection", BeanType.TIMER);
    jmxGet(ret, "wombat.hibernate.save", BeanType.TIMER);

    // Scans every queue registered with the messaging console, so the AMI metrics follow whichever
    // connections exist at request time.
    for (QueueInfo qi : MessagingConsole.getConsole().list()) {
      PID  pid = qi.queuePid;
      String name = Str.s(pid.toString());
      if (name.startsWith("WD/AMI-")) {
        jmxGetAmi(ret, name);
      }
    }


    return ret;
  }


  private void jmxGetAmi(Map<String,String> map, String basePath) {
    // The name is wrapped in double quotes. For basePath WD/AMI-1, the key
    // "\"WD/AMI-1.looptime\":count" maps to metrics:name="WD/AMI-1.looptime"|Count, and the quotes
    // also appear in the output key.
    jmxGet(map, "\"" +basePath + ".looptime" + "\"", BeanType.TIMER);
    jmxGet(map, "\"" +basePath + ".msg.all" + "\"", BeanType.METER);
    jmxGet(map, "\"" +basePath + ".msg.check" + "\"", BeanType.METER);
    jmxGet(map, "\"" +basePath + ".msg.originate" + "\"", BeanType.METER);
    jmxGet(map, "\"" +basePath + ".actionsSize" + "\"", BeanType.GAUGE);
    jmxGet(map, "\"" +basePath + ".queue-size" + "\"", BeanType.HISTO);
    jmxGet(map, "\"" +basePath + ".commandQueueSize" + "\"", BeanType.GAUGE);
    jmxGet(map, "\"" +basePath + ".fromAsterisk" + "\"", BeanType.METER);
    jmxGet(map, "\"" +basePath + ".fromMaster" + "\"", BeanType.METER);
    jmxGet(map, "\"" +basePath + ".isConnected" + "\"", BeanType.GAUGE);

  }

  private void jmxGet(Map<String,String> currentMap, String name, BeanType type) {

    // Example: name wd-hlp.email gives the prefix metrics:name=wd-hlp.email, to which each helper
    // appends "|Attribute".
    String prefix = "metrics:name=" + name + "";

    switch (type) {
      case TIMER: jmxMetrics_Timer(currentMap, name, prefix); break;
      case METER: jmxMetrics_Meter(currentMap, name, prefix); break;
      case HISTO: jmxMetrics_Histogram(currentMap, name, prefix); break;
      case GAUGE: jmxMetrics_Gauge(currentMap, name, prefix); break;
      default: break;
    }

  }


  /**
   * A timer gets eight keys: count, two percentiles, max, min, and three rates.
   */
  private void jmxMetrics_Timer(Map<String, String> currentMap, String name, String prefix) {
    currentMap.put(name + ":count",  prefix + "|Count");
    currentMap.put(name + ":50th", prefix + "|50thPercentile");
    currentMap.put(name + ":95th", prefix + "|99thPercentile");
    currentMap.put(name + ":max", prefix + "|Max");
    currentMap.put(name + ":min", prefix + "|Min");
    currentMap.put(name + ":rate_sec",  prefix + "|MeanRate");
    currentMap.put(name + ":rate_sec_oneminute",  prefix + "|OneMinuteRate");
    currentMap.put(name + ":rate_sec_fiveminute", prefix + "|FiveMinuteRate");
  }

  /**
   * A meter gets only its count and three rates, with no percentiles or extremes.
   */
  private void jmxMetrics_Meter(Map<String, String> currentMap, String name, String prefix) {
    currentMap.put(name + ":count",  prefix + "|Count");
    currentMap.put(name + ":rate_sec",  prefix + "|MeanRate");
    currentMap.put(name + ":rate_sec_oneminute",  prefix + "|OneMinuteRate");
    currentMap.put(name + ":rate_sec_fiveminute", prefix + "|FiveMinuteRate");
  }

  /**
   * A gauge gets a single ":value" key.
   */
  private void jmxMetrics_Gauge(Map<String, String> currentMap, String name, String prefix) {
    currentMap.put(name + ":value",  prefix + "|Value");
  }

  /**
   * A histogram gets count, percentiles and extremes, with no rates.
   */
  private void jmxMetrics_Histogram(Map<String, String> currentMap, String name, String prefix) {
    currentMap.put(name + ":count",  prefix + "|Count");
    currentMap.put(name + ":50th",  prefix + "|50thPercentile");
    currentMap.put(name + ":95th",  prefix + "|99thPercentile");
    currentMap.put(name + ":max",  prefix + "|Max");
    currentMap.put(name + ":min",  prefix + "|Min");
  }

  /**
   * Override madness
   */
  public List<TpfMsg> getResponseMessages() {
    // resp_descr, set by the response helpers, is copied into responseMessage. For a JspMessage
    // request it also becomes htmlOut, the body served to the client.
    TpfMsg msg = getResponseMsg();
    msg.responseMessage = resp_descr;
    msg.responseStatus = resp_svcStatus;


    // Any other message type carries only the status fields and no body or content type.
    if (msg instanceof JspMessage) {
      JspMessage m = (JspMessage) msg;
      m.htmlOut = resp_descr;
      m.contentType = "application/json";
      m.fileName = fileName;
    }

    // Appends to the inherited response list and returns that list.
    response.add(msg);
    return response;
  }


}
