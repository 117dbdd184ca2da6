/*
 * Holds Brazilian Portuguese text for the same keys as the other Messages bundles, loaded by
 * ResourceBundle.getBundle for the pt_BR locale. Its parent in the lookup chain is the pt bundle
 * when that bundle is present, so a key missing here is resolved from there.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

public class Messages_pt_BR extends ListResourceBundle
{
  /**
   * Returns the shared static table, which ListResourceBundle turns into a key-to-value map once.
   * For that reason entries cannot be null, and a repeated key keeps its later value.
   */
  public Object[][] getContents()
  {
    return resources;
  }

  /**
   * Each message value keeps its CWODR code prefix unchanged across locales, and only the text
   * after the colon is translated.
   */
  private static final Object[][] resources = new Object[][] { 
    { "CWODR.Disabled", "Desativado" }, 
    { "CWODR.Enabled", "Ativado" }, 
    { "CWODR.False", "Falso" }, 
    { "CWODR.Operand.Cluster", "Cluster" }, 
    { "CWODR.Operand.Modules", "Módulos" }, 
    { "CWODR.Operand.NodeMaintenanceMode", "Modo de Manutenção do Nó" }, 
    { "CWODR.Operand.Protocol", "Protocolo" }, 
    { "CWODR.Operand.Server", "Servidor" }, 
    { "CWODR.Operand.ServerMaintenanceMode", "Modo de Manutenção do Servidor" }, 
    { "CWODR.ServerMaintenanceMode.Affinity", "Autorização" }, 
    { "CWODR.ServerMaintenanceMode.Break", "Quebra" }, 
    { "CWODR.ServerMaintenanceMode.False", "Falso" }, 
    { "CWODR.True", "Verdadeiro" }, 
    { "CWODR_CannotCancelQuiesce", "CWODR0010E: O quiesce não pode ser cancelado para o servidor {0} no nó {1}." }, 
    { "CWODR_EndQuiesce", "CWODR0007E: O quiesce do On Demand Router foi concluído." }, 
    { "CWODR_EndServerQuiesce", "CWODR0009E: Quiesce concluído para o servidor {0} no nó {1}." }, 
    { "CWODR_Exception", "CWODR0001E: Exceção: {0}." }, 
    { "CWODR_MultiTargets", "CWODR0004E: Vários clusters estão disponíveis para seleção: {0}" }, 
    { "CWODR_NoFMSFound", "CWODR0002E: O serviço de gerenciamento de filtro não foi localizado." }, 
    { "CWODR_NoTargetAvail", "CWODR0003E: Nenhum servidor estava disponível para condições de satisfação de seleção: {0}" }, 
    { "CWODR_QuiesceInProgress", "CWODR0011E: O quiesce já está em andamento para o servidor {0} no nó {1}." }, 
    { "CWODR_StartQuiesce", "CWODR0005E: O quiesce do On Demand Router foi iniciado." }, 
    { "CWODR_StartServerQuiesce", "CWODR0008E: Quiesce iniciado para o servidor {0} no nó {1}." } };
}
