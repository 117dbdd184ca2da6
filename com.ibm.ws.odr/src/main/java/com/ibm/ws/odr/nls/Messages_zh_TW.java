/*
 * Provides Traditional Chinese text for the zh_TW locale. ResourceBundle.getBundle tries this
 * bundle before the zh bundle, so each key listed here takes precedence over the Simplified
 * Chinese entry.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

public class Messages_zh_TW extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return resources;
  }

  /**
   * As in the zh bundle, {1} comes before {0} in the translated sentences, but the indexes still
   * mean server, then node. The CWODR codes and keys are identical to those of the other locales,
   * so the same message can be matched across languages.
   */
  private static final Object[][] resources = new Object[][] { 
    { "CWODR.Disabled", "已停用" }, 
    { "CWODR.Enabled", "已啟用" }, 
    { "CWODR.False", "False" }, 
    { "CWODR.Operand.Cluster", "叢集" }, 
    { "CWODR.Operand.Modules", "模組" }, 
    { "CWODR.Operand.NodeMaintenanceMode", "節點維護模式" }, 
    { "CWODR.Operand.Protocol", "通訊協定" }, 
    { "CWODR.Operand.Server", "伺服器" }, 
    { "CWODR.Operand.ServerMaintenanceMode", "伺服器維護模式" }, 
    { "CWODR.ServerMaintenanceMode.Affinity", "親緣性" }, 
    { "CWODR.ServerMaintenanceMode.Break", "岔斷" }, 
    { "CWODR.ServerMaintenanceMode.False", "False" }, 
    { "CWODR.True", "True" }, 
    { "CWODR_CannotCancelQuiesce", "CWODR0010E: 無法取消 {1} 節點上的 {0} 伺服器靜止。" }, 
    { "CWODR_EndQuiesce", "CWODR0007E: 「隨需應變路由器」靜止已完成。" }, 
    { "CWODR_EndServerQuiesce", "CWODR0009E: {1} 節點上的 {0} 伺服器靜止已完成。" }, 
    { "CWODR_Exception", "CWODR0001E: 異常狀況：{0}。" }, 
    { "CWODR_MultiTargets", "CWODR0004E: 有多個叢集可供選擇：{0}" }, 
    { "CWODR_NoFMSFound", "CWODR0002E: 找不到過濾器管理服務。" }, 
    { "CWODR_NoTargetAvail", "CWODR0003E: 沒有符合條件的伺服器可供選擇：{0}" }, 
    { "CWODR_QuiesceInProgress", "CWODR0011E: {1} 節點上的 {0} 伺服器靜止已在進行中。" }, 
    { "CWODR_StartQuiesce", "CWODR0005E: 「隨需應變路由器」靜止已啟動。" }, 
    { "CWODR_StartServerQuiesce", "CWODR0008E: {1} 節點上的 {0} 伺服器靜止已啟動。" } };
}
