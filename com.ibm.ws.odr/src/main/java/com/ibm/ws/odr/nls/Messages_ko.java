/*
 * Provides Korean texts for the ODR keys, returned for Korean locales, with Messages answering
 * keys not present here. As in the Japanese table, node placeholder {1} precedes server
 * placeholder {0} in the sentence. Indexing by number keeps the argument order the same for
 * callers: server first, node second. Boolean labels stay in English, while the enabled/disabled
 * labels are translated.
 */
package com.ibm.ws.odr.nls;

import java.util.ListResourceBundle;

/**
 * Selected for locale ko by the _ko suffix, with Messages linked as parent.
 */
public class Messages_ko extends ListResourceBundle {
	/**
	 * Read once by ListResourceBundle to build its key map; later lookups go straight to that map.
	 */
	public Object[][] getContents() {
		return resources;
	}

	/**
	 * Each row pairs a key with its Korean text, and the trailing comma after the last row adds no
	 * entry.
	 */
	private static final Object[][] resources = {

			{ "CWODR_CannotCancelQuiesce",
				"CWODR0010E: {1} 노드의 {0} 서버에 대해 작업 정지를 취소할 수 없습니다." },
			{ "CWODR_EndQuiesce",
				"CWODR0007E: On Demand Router 작업 정지가 완료되었습니다." },
			{ "CWODR_EndServerQuiesce",
				"CWODR0009E: {1} 노드의 {0} 서버에 대해 작업 정지가 완료되었습니다." },
			{ "CWODR_Exception",
				"CWODR0001E: 예외: {0}." },
			{ "CWODR_MultiTargets",
				"CWODR0004E: 다중 클러스터를 선택할 수 있음: {0}" },
			{ "CWODR_NoFMSFound",
				"CWODR0002E: 필터 관리 서비스를 찾을 수 없습니다." },
			{ "CWODR_NoTargetAvail",
				"CWODR0003E: 조건을 만족하는 서버를 선택할 수 없음: {0}" },
			{ "CWODR_QuiesceInProgress",
				"CWODR0011E: {1} 노드의 {0} 서버에 대한 작업 정지가 이미 진행 중입니다." },
			{ "CWODR_StartQuiesce",
				"CWODR0005E: On Demand Router 작업 정지가 시작되었습니다." },
			{ "CWODR_StartServerQuiesce",
				"CWODR0008E: {1} 노드의 {0}서버에 대해 작업 정지가 시작되었습니다." },

			{ "CWODR.Operand.Cluster",
					"클러스터" },
			{ "CWODR.Operand.Modules",
					"모듈" },
			{ "CWODR.Operand.NodeMaintenanceMode",
					"노드 유지보수 모드" },
			{ "CWODR.Operand.Protocol",
					"프로토콜" },
			{ "CWODR.Operand.Server",
					"서버" },
			{ "CWODR.Operand.ServerMaintenanceMode",
					"서버 유지보수 모드" },
			{ "CWODR.ServerMaintenanceMode.Affinity",
					"유사성" },
			{ "CWODR.ServerMaintenanceMode.Break",
					"중단" },

			{ "CWODR.False",
					"False" },
			{ "CWODR.ServerMaintenanceMode.False",
					"False" },
			{ "CWODR.True",
					"True" },
			{ "CWODR.Enabled",
					"사용 가능" },
			{ "CWODR.Disabled",
					"사용 불가능"},

    };

}
