/*
 * Provides Simplified Chinese text for the router's labels and CWODR messages as a
 * ListResourceBundle, which ResourceBundle.getBundle chooses for the zh locale.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

public class Messages_zh extends ListResourceBundle
{
  /**
   * Hands the table to ListResourceBundle, which indexes it by key on first lookup.
   */
  public Object[][] getContents()
  {
    return resources;
  }

  /**
   * Placeholders are matched by index, not by position: in these sentences {1} (the node) comes
   * before {0} (the server), yet the arguments stay server first, then node, as in the other
   * locales. The boolean labels are left as False and True.
   */
  private static final Object[][] resources = new Object[][] { 
    { "CWODR.Disabled", "已禁用" }, 
    { "CWODR.Enabled", "已启用" }, 
    { "CWODR.False", "False" }, 
    { "CWODR.Operand.Cluster", "集群" }, 
    { "CWODR.Operand.Modules", "模块" }, 
    { "CWODR.Operand.NodeMaintenanceMode", "节点维护方式" }, 
    { "CWODR.Operand.Protocol", "协议" }, 
    { "CWODR.Operand.Server", "服务器" }, 
    { "CWODR.Operand.ServerMaintenanceMode", "服务器维护方式" }, 
    { "CWODR.ServerMaintenanceMode.Affinity", "亲缘关系" }, 
    { "CWODR.ServerMaintenanceMode.Break", "中断" }, 
    { "CWODR.ServerMaintenanceMode.False", "False" }, 
    { "CWODR.True", "True" }, 
    { "CWODR_CannotCancelQuiesce", "CWODR0010E: 不能对节点 {1} 上的服务器 {0} 取消停顿。" }, 
    { "CWODR_EndQuiesce", "CWODR0007E: 随需应变路由器已完成停顿。" }, 
    { "CWODR_EndServerQuiesce", "CWODR0009E: 节点 {1} 上的服务器 {0} 已完成停顿。" }, 
    { "CWODR_Exception", "CWODR0001E: 异常：{0}。" }, 
    { "CWODR_MultiTargets", "CWODR0004E: 有多个集群可供选择：{0}。" }, 
    { "CWODR_NoFMSFound", "CWODR0002E: 找不到过滤器管理服务。" }, 
    { "CWODR_NoTargetAvail", "CWODR0003E: 没有满足条件的服务器可供选择：{0}。" }, 
    { "CWODR_QuiesceInProgress", "CWODR0011E: 节点 {1} 上的服务器 {0} 已处于停顿状态。" }, 
    { "CWODR_StartQuiesce", "CWODR0005E: 随需应变路由器停顿已开始。" }, 
    { "CWODR_StartServerQuiesce", "CWODR0008E: 节点 {1} 上的服务器 {0} 已开始停顿。" } };
}
