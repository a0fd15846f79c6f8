package pacJnvmApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the load-test host's per-user API. The real NSApi ships with the host and no
 * registry serves it; this one holds only the members that HarBuilder calls. The ids are fields
 * that the caller sets, and every stats line is printed and kept in order.
 */
public class NSApi {
  public int sessId, testId, hostId, nvmId, userId, sessInst, pageInstance, groupId, pageId;
  public int pageStatus, jsProfiling;
  public String rdtDeviceName = "";
  public String pageName;
  public double pageLoadTime;
  public List<String> sentRbuStats = new ArrayList<String>();

  public int ns_get_sessid() { return sessId; }
  public int ns_get_testid() { return testId; }
  public int ns_get_host_id() { return hostId; }
  public int ns_get_nvmid() { return nvmId; }
  public int ns_get_userid() { return userId; }
  public int ns_get_sessinst() { return sessInst; }
  public int ns_get_pageInstance() { return pageInstance; }
  public int ns_get_groupid() { return groupId; }
  public int ns_get_pageId() { return pageId; }
  public int getPageStatus() { return pageStatus; }
  public String getRDTDeviceName() { return rdtDeviceName; }
  public int ns_get_js_profiling() { return jsProfiling; }

  public void ns_set_pageName(String pageName) { this.pageName = pageName; }
  public void ns_set_page_loadTime(double pageLoadTime) { this.pageLoadTime = pageLoadTime; }

  public void ns_send_rbu_stats(String stats) {
    System.out.println("ns_send_rbu_stats: " + stats);
    sentRbuStats.add(stats);
  }
}
