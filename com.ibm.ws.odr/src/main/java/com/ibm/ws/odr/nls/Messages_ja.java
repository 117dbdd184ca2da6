/*
 * Supplies Japanese texts for the ODR keys, used for Japanese locales with Messages as parent
 * fallback. Japanese word order puts the node before the server, so the patterns show {1} ahead of
 * {0}. Because placeholders are bound by index, callers still pass the server as argument 0 and
 * the node as argument 1. The Exception text drops the trailing period that the base has.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Found by getBundle for locale ja via the _ja suffix.
 */
public class Messages_ja extends ListResourceBundle {
	/**
	 * Supplies the pairs ListResourceBundle loads into its map the first time a key is looked up.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * For example, CannotCancelQuiesce with arguments (server1, nodeA) places nodeA in the {1}
	 * slot first and server1 in {0} after it, giving the Japanese reading order.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
				"CWODR0010E: ノード {1} 上のサーバー {0} で静止をキャンセルできません。" },
			{ "CWODR_EndQuiesce",
				"CWODR0007E: オンデマンド・ルーターの静止が完了しました。" },
			{ "CWODR_EndServerQuiesce",
				"CWODR0009E: ノード {1} 上のサーバー {0} で静止が完了しました。" },
			{ "CWODR_Exception",
				"CWODR0001E: 例外: {0}" },
			{ "CWODR_MultiTargets",
				"CWODR0004E: 複数のクラスターが選択に使用可能です: {0}" },
			{ "CWODR_NoFMSFound",
				"CWODR0002E: フィルター管理サービスが見つかりませんでした。" },
			{ "CWODR_NoTargetAvail",
				"CWODR0003E: 条件を満足する選択に使用可能なサーバーがありませんでした: {0}" },
			{ "CWODR_QuiesceInProgress",
				"CWODR0011E: ノード {1} 上のサーバー {0} で静止は既に進行中です。" },
			{ "CWODR_StartQuiesce",
				"CWODR0005E: オンデマンド・ルーターの静止が開始されました。" },
			{ "CWODR_StartServerQuiesce",
				"CWODR0008E: ノード {1} 上のサーバー {0} で静止が開始されました。" },

			{ "CWODR.Operand.Cluster",
					"クラスター" },
			{ "CWODR.Operand.Modules",
					"モジュール" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"ノードの保守モード" },
			{ "CWODR.Operand.Protocol",
					"プロトコル" },
			{ "CWODR.Operand.Server",
					"サーバー" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"サーバーの保守モード" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"アフィニティー" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"中断" },

			{ "CWODR.False",
					"いいえ" },
			{ "CWODR.ServerMaintenanceMode.False",
					"いいえ" },
			{ "CWODR.True",
					"はい" },
			{ "CWODR.Enabled",
					"使用可能" },
			{ "CWODR.Disabled",
					"使用不可"},

    };

}
